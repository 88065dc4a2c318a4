# Sourced by start.sh, esp-deployer.sh and esp-admin.sh with ROOT set to the repository and the
# server built: the server's preferences (the product's file-based store), read by the server and
# the tools. Sets PREFS_OPTS, the JVM options that select that store.
RUN=$ROOT/run
PREFS=$RUN/.preferences
mkdir -p "$RUN/lib"
if [ ! -f "$PREFS" ]; then
  cat > "$PREFS" <<PREFS_EOF
server.home=$RUN
jboss.home=$RUN/wildfly
db.driver.name=esp.database.driver.PostgreSQL
jboss.management.cli.port=9990
PREFS_EOF
fi
# The admin web app's home: TomcatConfigurator reads and sets its ports in <admin home>/conf/server.xml.
grep -q '^admin\.home=' "$PREFS" || echo "admin.home=$RUN/admin" >> "$PREFS"
# java.util.prefs loads its factory through the system class loader, so the two preferences
# classes go on the JVM's boot class path.
(cd "$ROOT/server/target/classes" && jar cf "$RUN/lib/esp-preferences.jar" dalveza/esp/preferences/FileBasedPreferences*.class)
PREFS_OPTS="-Xbootclasspath/a:$RUN/lib/esp-preferences.jar -Djava.util.prefs.PreferencesFactory=dalveza.esp.preferences.FileBasedPreferencesFactory -Ddalveza.esp.preferences.FileBasedPreferencesFactory.file=$PREFS"
