#!/bin/bash
# Starts the server in the foreground: builds it if needed, starts PostgreSQL and Elasticsearch, sets up WildFly 26
# (from the build) in run/wildfly on first start, creates the database from the project's SQL
# scripts through the deployer's SQL runner when it is empty, deploys portfolio.ear and runs
# WildFly. Log: run/wildfly/standalone/log/server.log. Stop with scripts/stop.sh.
set -e
cd "$(dirname "$0")/.."
ROOT=$(pwd)
. config/database.properties
RUN=$ROOT/run
WILDFLY=$RUN/wildfly
EAR=ear/target/portfolio.ear
PREFS=$RUN/.preferences

# Build when the EAR is missing or older than any source or build file.
if [ ! -f "$EAR" ] || [ -n "$(find pom.xml server/pom.xml server/src esp-core-ejb web admin media-engine ear/pom.xml ear/src \
      -type f -newer "$EAR" -print -quit)" ]; then
  mvn -B -q package -DskipTests
fi

bash scripts/database.sh
bash scripts/elasticsearch.sh
bash scripts/media-engine.sh "$RUN"

. scripts/preferences.sh

# WildFly, configured for the program on first start, and again when this configuration changes.
DRIVER_JAR=$(tr ':' '\n' < server/target/classpath.txt | grep '/postgresql-[0-9.]*\.jar$')
cat > "$RUN/configure.cli" <<CLI_EOF
embed-server --server-config=standalone.xml --std-out=echo
# Ports the code names: HTTP 8090 and HTTPS 8453; jndi, remoting and management-native are read by
# the code's port listing.
/socket-binding-group=portfolio-sockets/socket-binding=http:write-attribute(name=port,value=8090)
/socket-binding-group=portfolio-sockets/socket-binding=https:write-attribute(name=port,value=8453)
/socket-binding-group=portfolio-sockets/socket-binding=jndi:add(port=1099)
/socket-binding-group=portfolio-sockets/socket-binding=remoting:add(port=4447)
/socket-binding-group=portfolio-sockets/socket-binding=management-native:add(interface=management,port=9999)
# The root context belongs to the program.
/subsystem=undertow/server=default-server/host=default-host/location=\/:remove
# The admin web module's own server on HTTP 8091, and the address on which its REST relays to the
# main REST API (localhost:42361).
/socket-binding-group=portfolio-sockets/socket-binding=portfolio-admin-http:add(port=8091)
/socket-binding-group=portfolio-sockets/socket-binding=portfolio-internal-http:add(port=42361)
/subsystem=undertow/server=admin-server:add(default-host=admin-host)
/subsystem=undertow/server=admin-server/host=admin-host:add()
/subsystem=undertow/server=admin-server/http-listener=admin:add(socket-binding=portfolio-admin-http)
# and HTTPS 8454 with the server's key (the admin web app's SSL port of the code's port listing)
/socket-binding-group=portfolio-sockets/socket-binding=portfolio-admin-https:add(port=8454)
/subsystem=undertow/server=admin-server/https-listener=admin-https:add(socket-binding=portfolio-admin-https,ssl-context=applicationSSC)
/subsystem=undertow/server=default-server/http-listener=internal:add(socket-binding=portfolio-internal-http)
# The built-in media engine's own server on HTTP 40372 (the port the code's MediaProcessor calls).
/socket-binding-group=portfolio-sockets/socket-binding=portfolio-media-engine-http:add(port=40372)
/subsystem=undertow/server=media-server:add(default-host=media-host)
/subsystem=undertow/server=media-server/host=media-host:add()
/subsystem=undertow/server=media-server/http-listener=media:add(socket-binding=portfolio-media-engine-http)
# HTTPS uses the server's keystore in its data folder (made below; backups carry it).
/subsystem=elytron/key-store=applicationKS:undefine-attribute(name=relative-to)
/subsystem=elytron/key-store=applicationKS:write-attribute(name=path,value=$RUN/data/keystore)
# The admin log (AdminLog's category) in <server home>/logs, where the admin service reads it, in
# the handler the admin tool's setlogdirectory moves.
/subsystem=logging/periodic-rotating-file-handler=ESPADMINLOG:add(file={path=$RUN/logs/dalveza.admin.log},suffix=".yyyy-MM-dd",formatter="%d{yyyy-MM-dd HH:mm:ss} %s%n",append=true)
/subsystem=logging/logger=dalveza.esp.admin:add(handlers=[ESPADMINLOG])
# The server's loggers, whose level the admin tool's setlogginglevel sets and getserversettings reads.
/subsystem=logging/logger=dalveza.esp.core:add(level=INFO)
/subsystem=logging/logger=dalveza.portfolio:add(level=INFO)
# The SOAP services' WSDLs publish the address that each request came to (8090 or 8091).
/subsystem=webservices:write-attribute(name=wsdl-host,value=jbossws.undefined.host)
# PostgreSQL driver module and the datasource; non-JTA, because the code runs its own Hibernate
# and JDBC transactions.
module add --name=org.postgresql --resources=$DRIVER_JAR --dependencies=javax.api,javax.transaction.api
/subsystem=datasources/jdbc-driver=org.postgresql:add(driver-name=org.postgresql,driver-module-name=org.postgresql,driver-class-name=org.postgresql.Driver)
data-source add --name=PortfolioDB --jndi-name=java:jboss/datasources/PortfolioDB --driver-name=org.postgresql --connection-url=jdbc:postgresql://$DB_HOST:$DB_PORT/$DB_NAME --user-name=$DB_USER --password=$DB_PASSWORD --jta=false
stop-embedded-server
CLI_EOF
if ! cmp -s "$RUN/configure.cli" "$WILDFLY/.configured"; then
  rm -rf "$WILDFLY"
  cp -a ear/target/wildfly-26.1.3.Final "$WILDFLY"
  # The code reads and sets its ports in the socket-binding group portfolio-sockets.
  sed -i 's/name="standard-sockets"/name="portfolio-sockets"/' "$WILDFLY/standalone/configuration/standalone.xml"
  JAVA_OPTS="$PREFS_OPTS" "$WILDFLY/bin/jboss-cli.sh" --file="$RUN/configure.cli" > "$RUN/configure.log" 2>&1 \
    || { cat "$RUN/configure.log"; exit 1; }
  cp "$RUN/configure.cli" "$WILDFLY/.configured"
fi

# The admin web app's ports are in <admin home>/conf/server.xml (written when missing), where
# TomcatConfigurator reads and sets them; the admin tool's getserversettings reads them through it.
# Each start sets the admin server's socket bindings to them, so that a change there takes effect
# when the server is restarted.
ADMIN_CONF=$(sed -n 's/^admin\.home=//p' "$PREFS")/conf
mkdir -p "$ADMIN_CONF"
[ -f "$ADMIN_CONF/server.xml" ] || cat > "$ADMIN_CONF/server.xml" <<XML_EOF
<Server>
  <Service name="Catalina">
    <Connector port="8091" redirectPort="8454"/>
    <Connector port="8454" sslProtocol="TLS"/>
  </Service>
</Server>
XML_EOF
SETTINGS=$(bash scripts/esp-admin.sh -getserversettings)
ADMIN_HTTP=$(sed -n 's/^esp\.port\.admin-web-app=//p' <<< "$SETTINGS")
ADMIN_HTTPS=$(sed -n 's/^esp\.port\.admin-web-app-ssl=//p' <<< "$SETTINGS")
SOCKETS=/socket-binding-group=portfolio-sockets/socket-binding
"$WILDFLY/bin/jboss-cli.sh" --commands="embed-server --server-config=standalone.xml,\
$SOCKETS=portfolio-admin-http:write-attribute(name=port,value=$ADMIN_HTTP),\
$SOCKETS=portfolio-admin-https:write-attribute(name=port,value=$ADMIN_HTTPS),stop-embedded-server" \
  > "$RUN/admin-ports.log" 2>&1 || { cat "$RUN/admin-ports.log"; exit 1; }

# First start: create the schema and the default data from the project's scripts.
export PGPASSWORD=$DB_PASSWORD
if [ -z "$(psql -h "$DB_HOST" -p "$DB_PORT" -U "$DB_USER" -d "$DB_NAME" -tAc "select to_regclass('domaindef')")" ]; then
  cat > "$RUN/deployer.properties" <<PROPS_EOF
esp.deployer.jdbc.driver=org.postgresql.Driver
esp.deployer.jdbc.hostname=$DB_HOST
esp.deployer.jdbc.hostport=$DB_PORT
esp.deployer.jdbc.db.name=$DB_NAME
esp.deployer.jdbc.user=$DB_USER
esp.deployer.jdbc.password=$DB_PASSWORD
PROPS_EOF
  for script in esp.core.create-tables esp.core.insert-domain dam.product.insert-domain; do
    java $PREFS_OPTS -cp "server/target/classes:$(cat server/target/classpath.txt)" \
      dalveza.esp.deployer.cli.EspDeployerMain -runsql "server/src/main/resources/dalveza/esp/product/$script.PostgreSQLDialect.sql" \
      -properties "$RUN/deployer.properties"
  done
fi

# The factory settings (default catalog settings) the server copies into its data folder, and the
# system fields' names per language.
mkdir -p "$RUN/data" && cp -r data/factory-settings data/system-fields.xml "$RUN/data/"
# The server's HTTPS keystore, self-signed, with the password WildFly's configuration gives it.
[ -f "$RUN/data/keystore" ] || keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=localhost -storetype JKS -keystore "$RUN/data/keystore" -storepass password -keypass password -noprompt

# The JAAS entry with which the server accepts Kerberos tickets (GSSCredentialsValidator), with the
# key of any service principal in the keytab at data/sso/universaltype.keytab, where the deployer's
# LoginConfigurator puts it (the file it writes is for the old JBoss security and is not read here).
mkdir -p "$RUN/data/sso"
cat > "$RUN/data/sso/jaas.conf" <<JAAS_EOF
com.sun.security.jgss.accept {
  com.sun.security.auth.module.Krb5LoginModule required principal="*" isInitiator=false
  keyTab="$RUN/data/sso/universaltype.keytab" useKeyTab=true storeKey=true doNotPrompt=true refreshKrb5Config=true;
};
JAAS_EOF

# The native agent and the NetPublish server where the server starts them.
bash scripts/server-programs.sh "$RUN"

cp "$EAR" "$WILDFLY/standalone/deployments/portfolio.ear"
cp admin/target/portfolio-admin.war "$WILDFLY/standalone/deployments/portfolio-admin.war"
export JAVA_OPTS="-Xms256m -Xmx1g --add-exports=java.base/sun.reflect.generics.reflectiveObjects=ALL-UNNAMED -Djava.net.preferIPv4Stack=true -Djavax.security.auth.useSubjectCredsOnly=false -Djava.security.auth.login.config=$RUN/data/sso/jaas.conf $PREFS_OPTS"
# Requests are served while the server boots: the server's start-up calls the media engine, which
# runs in this same server.
exec "$WILDFLY/bin/standalone.sh" --graceful-startup=false
