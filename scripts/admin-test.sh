#!/bin/bash
# SOAP and REST tests of the admin web app (port 8091) against a started server (scripts/server-test.sh
# runs them): the admin and identity services through the addresses their WSDLs publish, one test a
# job group, the faults they map (bad session, insufficient privileges, invalid parameters), the
# admin REST relay, the server's stop and start, the admin tool, and last an admin port change that
# takes effect when WildFly is restarted.
# Prints "admin-test: N passed, M failed"; exits non-zero on a failure.
cd "$(dirname "$0")/.."
URL=${ADMIN_URL:-http://127.0.0.1:8091}
. scripts/http-test-lib.sh
ADMIN_PASSWORD=5f933566e6a228758725650790720349
ret() { sed -n 's/.*<return>\([^<]*\)<\/return>.*/\1/p'; }

check "resolver: admin service" "/AdminService" "$(curl -s "$URL/getwebserviceurl?name=AdminService")"
check "resolver: identity service" "/IdentityService" "$(curl -s "$URL/getwebserviceurl?name=IdentityService")"
ADMIN=$(curl -s "$URL/AdminService?wsdl" | sed -n 's/.*soap:address location="\([^"]*\)".*/\1/p')
IDENTITY=$(curl -s "$URL/IdentityService?wsdl" | sed -n 's/.*soap:address location="\([^"]*\)".*/\1/p')
admin() { soap "$ADMIN" http://dalveza/service/admin "$@"; }
identity() { soap "$IDENTITY" http://portfolio.dalveza/service/identity "$@"; }

# Admin service: sessions, status, ports, logging, licences (refused: the server is unlicensed),
# settings, backup.
check "admin login: bad password" "<faultstring>" "$(admin login "<arg0>administrator</arg0><arg1>bad</arg1>")"
S=$(admin login "<arg0>administrator</arg0><arg1>$ADMIN_PASSWORD</arg1>" | ret)
A="<arg0>$S</arg0>"
check "admin login" "-" "$S"
check "server status" "<runState>started</runState>" "$(admin getServerStatus "$A")"
ports=$(admin getPorts "$A")
check "ports: http" "<port>8090</port><token>esp.port.http</token>" "$ports"
check "ports: admin" "<port>8091</port><token>esp.port.admin-web-app</token>" "$ports"
check "ports: admin ssl" "<port>8454</port><token>esp.port.admin-web-app-ssl</token>" "$ports"
check "unused port" "<return>" "$(admin findUnusedPort "$A")"
check "logging configuration" "<loggingLevel>" "$(admin getLoggingConfiguration "$A")"
check "admin log" "<numberOfLines>" "$(admin getAdminLog "$A<arg1>10</arg1>")"
check "add serial number refused" "<faultstring>Serial number is invalid.</faultstring>" "$(admin addSerialNumber "$A<arg1>ABCD-1234</arg1>")"
check "no licences" '<ns2:listLicensesResponse xmlns:ns2="http://dalveza/service/admin"/>' "$(admin listLicenses "$A")"
admin setGlobalServerSettings "$A<arg1 name=\"server.save.previews\" value=\"true\"/>" > /dev/null
check "global settings" '<return name="server.save.previews" value="true"/>' "$(admin getGlobalServerSettings "$A")"
admin setBrandingSettings "$A<arg1>{\"title\":\"Test\"}</arg1>" > /dev/null
check "branding settings" '<return>{"title":"Test"}</return>' "$(admin getBrandingSettings "$A")"
check "backup configuration" "<areBackupsScheduled>" "$(admin getBackupConfig "$A")"
check "backup status" "<currentOperationState>NONE</currentOperationState>" "$(admin getBackupRestoreStatus "$A")"
check "admin fault: bad session" "<faultstring>Invalid session id.</faultstring>" "$(admin getServerStatus "<arg0>no-session</arg0>")"

# Identity service: catalogs, users and roles, catalog settings, metadata, fields, media, folders,
# system information, key.
I=$(identity login "<arg0>administrator</arg0><arg1>$ADMIN_PASSWORD</arg1>" | ret)
N="admin-test-$$"
CATALOG=$(identity createCatalog "<arg0>$I</arg0><arg1><name>$N</name></arg1>" | sed -n 's/.*<catalogId>\([^<]*\)<.*/\1/p')
check "create catalog" "-" "$CATALOG"
check "list catalogs" "<name>$N</name>" "$(identity listCatalogs "<arg0>$I</arg0>")"
check "asset count" "<return>0</return>" "$(identity getAssetCount "<arg0>$I</arg0><arg1>$N</arg1>")"
check "identity fault: insufficient privileges" "<faultstring>InsufficientPrivileges" \
  "$(identity getCatalogingOptions "<arg0>$I</arg0><arg1>$CATALOG</arg1>")"
check "identity fault: invalid parameters" "<faultstring>catalog is null or invalid" \
  "$(identity updateDatabase "<arg0>$I</arg0><arg1><name>$N</name></arg1>")"
# The administrator works in a catalog through a role in it, as every user does.
identity createUser "<arg0>$I</arg0><arg1><name>$N-user</name><password>secret</password></arg1>" > /dev/null
for user in administrator $N-user; do
  identity addOrUpdateUserCatalogInfo "<arg0>$I</arg0><arg1><accountName>$user</accountName><catalogName>$N</catalogName><defaultCatalog>false</defaultCatalog><roleName>Catalog Administrator</roleName></arg1>" > /dev/null
done
check "users and catalog membership" "<accountName>$N-user</accountName>" "$(identity getUserCatalogInfoForCatalogs "<arg0>$I</arg0><arg1>$N</arg1>")"
check "roles" "<name>Catalog Administrator</name>" "$(identity listRoles "<arg0>$I</arg0>")"
check "cataloging options" "<return>" "$(identity getCatalogingOptions "<arg0>$I</arg0><arg1>$CATALOG</arg1>")"
check "field definitions" "<internalName>Thumbnail Size</internalName>" "$(identity getFieldDefinitions "<arg0>$I</arg0><arg1>$CATALOG</arg1><arg3>false</arg3>")"
identity unserveCatalog "<arg0>$I</arg0><arg1>$CATALOG</arg1>" > /dev/null
check "unserve catalog" "<value>offline</value>" "$(identity getCatalogDetails "<arg0>$I</arg0><arg1>$CATALOG</arg1><arg2>status</arg2>")"
check "serve catalog" "serveCatalogResponse" "$(identity serveCatalog "<arg0>$I</arg0><arg1>$CATALOG</arg1>")"
check "metadata definitions" "<return>" "$(identity getMetadataDefinitions "<arg0>$I</arg0>")"
check "XMP namespaces" "<namespace>http://ns.adobe.com/xap/1.0/</namespace>" "$(identity listKnownXmpNamespaces "<arg0>$I</arg0>")"
check "media scripts" "listMediaScriptsResponse" "$(identity listMediaScripts "<arg0>$I</arg0>")"
check "server folders" "<return>" "$(identity getServerFolderNames "<arg0>$I</arg0><arg1>/</arg1>")"
check "verify folder" "verifyFolderResponse" "$(identity verifyFolder "<arg0>$I</arg0><arg1>/tmp</arg1><arg2>false</arg2><arg3>false</arg3>")"
# A watch folder of the catalog (made on disk), watched by the native agent; a second with the same
# path is refused until the first is removed.
WATCH="$PWD/run/admin-test-watch-$$"
WF="<arg2><currentStatus>0</currentStatus><path>$WATCH</path><removeMissingItems>true</removeMissingItems><syncFrequencyInSeconds>0</syncFrequencyInSeconds><syncStartTimeInSecondsFromMidnight>0</syncStartTimeInSecondsFromMidnight><synchronize>manual</synchronize></arg2>"
check "add watch folder" "addWatchFolderResponse" "$(identity addWatchFolder "<arg0>$I</arg0><arg1>$N</arg1>$WF<arg3>true</arg3>")"
check "watch folder made on disk" "$WATCH" "$(ls -d "$WATCH")"
check "identity fault: watch folder twice" "<faultstring>watchfolder with same path already exists" "$(identity addWatchFolder "<arg0>$I</arg0><arg1>$N</arg1>$WF<arg3>true</arg3>")"
check "remove watch folder" "removeWatchFolderResponse" "$(identity removeWatchFolder "<arg0>$I</arg0><arg1>$N</arg1><arg2>$WATCH</arg2>")"
check "watch folder added again" "addWatchFolderResponse" "$(identity addWatchFolder "<arg0>$I</arg0><arg1>$N</arg1>$WF<arg3>true</arg3>")"
rm -rf "$WATCH"
check "system information" "<return" "$(identity getServerSystemInformation "<sessionId>$I</sessionId>")"
check "RSA key" "<modulusBase16>" "$(identity getRSAPublicEncryptionKey)"
# A site published through the main REST API reaches the NetPublish server (stubs/netpublish), which
# serves it on port 8085; the site reads the catalog with its own session; it is deleted again.
SITE=$(curl -s -H 'Content-Type: application/json' -d "{\"catalogId\":\"$CATALOG\",\"siteName\":\"Open $N\",\"enabled\":true}" \
  "http://127.0.0.1:8090/api/v1/netpublish-admin/site/?session=$I")
SITE_ID=$(echo "$SITE" | sed -n 's/.*"siteId":"\([^"]*\)".*/\1/p'); SITE_URL=$(echo "$SITE" | sed -n 's/.*"urlName":"\([^"]*\)".*/\1/p')
check "publish site" "\"siteName\":\"Open $N\"" "$(curl -s "http://127.0.0.1:8086/admin/api/v1/site/$SITE_URL")"
check "site page" "<h1>Open $N</h1>" "$(curl -s "http://127.0.0.1:8085/$SITE_URL/")"
SITE_SESSION=$(curl -s "http://127.0.0.1:8086/admin/api/v1/site/$SITE_URL" | sed -n 's/.*"session_id":"\([^"]*\)".*/\1/p')
check "site reads its assets" '"totalNumberOfAssets":0' "$(curl -s "http://127.0.0.1:8090/api/v1/netpublish/$SITE_URL/asset/?session=$SITE_SESSION")"
curl -s -X DELETE "$URL/api/v1/netpublish/site/$SITE_ID?session=$I" > /dev/null
check "delete site" "404" "$(curl -s -o /dev/null -w '%{http_code}' "http://127.0.0.1:8086/admin/api/v1/site/$SITE_URL")"
# Directory services on this machine's test directory (scripts/directory.sh): the identity service,
# its query, Kerberos turned on with the test realm's service key, a mapping of the directory's
# people to the catalog, and the workgroup update from it, which the unlicensed server refuses.
. config/directory.properties
SVC="<autoUpdate>true</autoUpdate><cacheCredentials>true</cacheCredentials><credential>$LDAP_ADMIN_PASSWORD</credential><deleteMissingUsersOnUpdate>false</deleteMissingUsersOnUpdate><hostname>$LDAP_HOST</hostname><kerberosEnabled>false</kerberosEnabled><kerberosRealm>$KRB5_REALM</kerberosRealm><loginDN>$LDAP_ADMIN_DN</loginDN><port>$LDAP_PORT</port><serviceType>OpenDirectory</serviceType><updateInterval>60</updateInterval><useLdaps>false</useLdaps>"
check "identity service: bad bind" "AuthenticationException" "$(identity createIdentityService "<arg0>$I</arg0><arg1>${SVC/$LDAP_ADMIN_PASSWORD/wrong}</arg1>")"
IDS=$(identity createIdentityService "<arg0>$I</arg0><arg1>$SVC</arg1>" | sed -n 's/.*<uuid>\([^<]*\)<.*/\1/p')
check "create identity service" "-" "$IDS"
check "query identity service" "<dn>uid=${DIRECTORY_USERS%%,*},ou=people,$LDAP_BASE_DN</dn>" \
  "$(identity queryIdentityService "<arg0>$I</arg0><arg1><uuid>$IDS</uuid></arg1><arg2 name=\"searchFilter\" value=\"(objectClass=person)\"/>")"
cp "$KRB5_KEYTAB" run/data/sso/universaltype.keytab
check "update identity service: Kerberos" "updateIdentityServiceResponse" \
  "$(identity updateIdentityService "<arg0>$I</arg0><arg1>${SVC/<kerberosEnabled>false/<kerberosEnabled>true}<uuid>$IDS</uuid></arg1>")"
identity createIdentityMappings "<arg0>$I</arg0><arg1><entries><mappingOrder>0</mappingOrder><sourceDN>ou=people,$LDAP_BASE_DN</sourceDN><sourceType>1</sourceType></entries><identityServiceUuid>$IDS</identityServiceUuid><targetGroupGuid>$CATALOG</targetGroupGuid></arg1>" > /dev/null
MAPPINGS=$(identity getIdentityMappingsForService "<arg0>$I</arg0><arg1>$IDS</arg1>")
check "identity mappings" "<sourceDN>ou=people,$LDAP_BASE_DN</sourceDN>" "$MAPPINGS"
check "update workgroups from mappings" "updateWorkgroupsFromMappingsResponse" "$(identity updateWorkgroupsFromMappings "<arg0>$I</arg0><arg1><uuid>$IDS</uuid></arg1>")"
for i in $(seq 1 30); do admin getAdminLog "$A<arg1>1</arg1>" | grep -q "Directory synchronization failed" && break; sleep 1; done
check "workgroup update refused unlicensed" "Directory synchronization failed" "$(admin getAdminLog "$A<arg1>1</arg1>")"
identity deleteIdentityMappings "<arg0>$I</arg0><arg1>$(echo "$MAPPINGS" | sed -n 's/.*<\/targetGroupGuid><uuid>\([^<]*\)<.*/\1/p')</arg1>" > /dev/null
check "delete identity mappings" 'identity"/>' "$(identity getIdentityMappingsForService "<arg0>$I</arg0><arg1>$IDS</arg1>")"
identity deleteIdentityService "<arg0>$I</arg0><arg1>$IDS</arg1>" > /dev/null
check "delete identity service" "getIdentityServiceDescriptionResponse" "$(identity getIdentityServiceDescription "<arg0>$I</arg0>" | grep -v "<uuid>")"
# The single sign-on account (the password encrypted with the server's key) is kept only when the
# KDC accepts its password.
KEY=$(identity getRSAPublicEncryptionKey)
sso() { identity setSingleSignonCredentials "<arg0>$I</arg0><arg1>$1</arg1><arg2>$(rsa_encrypt "$(echo "$KEY" | sed -n 's/.*<modulusBase16>\([^<]*\)<.*/\1/p')" "$(echo "$KEY" | sed -n 's/.*<exponent>\([^<]*\)<.*/\1/p')" "$2")</arg2>"; }
check "SSO account: wrong password" "<faultstring>" "$(sso "${DIRECTORY_USERS%%,*}" wrong)"
check "SSO account set" "setSingleSignonCredentialsResponse" "$(sso "${DIRECTORY_USERS%%,*}" "$DIRECTORY_USER_PASSWORD")"
check "SSO account name" "<return>${DIRECTORY_USERS%%,*}</return>" "$(identity getSingleSignonAccountName "<arg0>$I</arg0>")"
identity setSingleSignonCredentials "<arg0>$I</arg0><arg1></arg1>" > /dev/null
# A legacy catalog (the import test's Legacy.json, put where the catalog dumper stand-in reads legacy
# catalogs) listed and imported into a new catalog of its name, then deleted.
mkdir -p run/applications/native-server/catalogs /tmp/legacy-watch
cp server/src/test/resources/dalveza/portfolio/server/implementation/Legacy.json run/applications/native-server/catalogs/
check "legacy catalogs" "<name>Legacy</name>" "$(identity listFetchCatalogsForImport "<arg0>$I</arg0>")"
identity importFetchCatalog "<arg0>$I</arg0><arg1>Legacy</arg1>" > /dev/null
check "legacy catalog imported" "<name>Legacy</name>" "$(identity listCatalogs "<arg0>$I</arg0>")"
check "legacy import status" "Records: 2" "$(identity getFetchCatalogImportStatus "<arg0>$I</arg0>")"
identity deleteCatalog "<arg0>$I</arg0><arg1>Legacy</arg1>" > /dev/null
rm run/applications/native-server/catalogs/Legacy.json
identity deleteUsers "<arg0>$I</arg0><arg1>$N-user</arg1>" > /dev/null
identity deleteCatalog "<arg0>$I</arg0><arg1>$N</arg1>" > /dev/null
check "delete catalog" "deleted" "$(identity listCatalogs "<arg0>$I</arg0>" | grep -q "<name>$N</name>" || echo deleted)"
check "identity fault: bad session" "<faultstring>" "$(identity listCatalogs "<arg0>no-session</arg0>")"

# Admin REST: relayed to the main REST API on localhost:42361.
check "admin REST relay" '"state":"running"' "$(curl -s "$URL/api/v1/netpublish/server/status?session=$S")"
# The relayed NetPublish calls take the identity service's session.
check "NetPublish sites" "[" "$(curl -s "$URL/api/v1/netpublish/site?session=$I")"
check "NetPublish report refused unlicensed" "NotSerialized" \
  "$(curl -s "$URL/api/v1/report/netpublish-usage?session=$I&startingDate=2026-01-01T00:00:00Z&endingDate=2030-01-01T00:00:00Z&locale=en")"

# A backup now (the main server stops and starts again around it), into a folder under
# Elasticsearch's path.repo; a restore from it answers with the asset cap of the unlicensed server.
backup_state() {
  for i in $(seq 1 120); do
    st=$(admin getBackupRestoreStatus "$A" | sed -n 's/.*<currentOperationState>\([^<]*\)<.*/\1/p')
    case "$st" in *COMPLETE|*FAILED|*CANCELLED) break;; esac
    sleep 1
  done
  echo "$st"
}
NO="<areBackupsScheduledFriday>false</areBackupsScheduledFriday><areBackupsScheduledMonday>false</areBackupsScheduledMonday><areBackupsScheduledSaturday>false</areBackupsScheduledSaturday><areBackupsScheduledSunday>false</areBackupsScheduledSunday><areBackupsScheduledThursday>false</areBackupsScheduledThursday><areBackupsScheduledTuesday>false</areBackupsScheduledTuesday><areBackupsScheduledWednesday>false</areBackupsScheduledWednesday>"
mkdir -p run/data/backups
admin setBackupConfig "$A<arg1><areBackupsScheduled>false</areBackupsScheduled>$NO<backupsDirectory>$PWD/run/data/backups</backupsDirectory><backupsRetainCount>2</backupsRetainCount></arg1>" > /dev/null
admin backup "$A" > /dev/null
check "backup" "BACKUP_COMPLETE" "$(backup_state)"
ARCHIVE=$(admin getBackupConfig "$A" | sed -n 's/.*<mostRecentBackupFilename>\([^<]*\)<.*/\1/p')
check "backup archive" "db/dbdump.out" "$(python3 -m zipfile -l "run/data/backups/$ARCHIVE" 2>&1)"
for i in $(seq 1 120); do [ "$(curl -s http://127.0.0.1:8090/CoreServiceLifecycleServlet)" = "[[started]]" ] && break; sleep 1; done
admin restoreFromBackup "$A<arg1>$PWD/run/data/backups/$ARCHIVE</arg1>" > /dev/null
check "restore refused: asset cap" "RESTORE_FAILED" "$(backup_state)"
for i in $(seq 1 120); do [ "$(curl -s http://127.0.0.1:8090/CoreServiceLifecycleServlet)" = "[[started]]" ] && break; sleep 1; done

# Server stop and start: the main web app goes away and comes back.
admin stopServer "$A" > /dev/null
check "stop server" "404" "$(curl -s -o /dev/null -w '%{http_code}' http://127.0.0.1:8090/CoreServiceLifecycleServlet)"
# As the admin clients do, the status is read until it reports stopped before the start.
for i in $(seq 1 30); do admin getServerStatus "$A" | grep -q '<runState>stopped</runState>' && break; sleep 1; done
admin startServer "$A" > /dev/null
for i in $(seq 1 120); do state=$(curl -s http://127.0.0.1:8090/CoreServiceLifecycleServlet); [ "$state" = "[[started]]" ] && break; sleep 1; done
check "start server" "[[started]]" "$state"
admin logout "$A" > /dev/null
check "admin logout" "<faultstring>Invalid session id.</faultstring>" "$(admin getServerStatus "$A")"

# The admin tool (scripts/esp-admin.sh) on the started server, logged in as the administrator (here
# with a password of the test's own, which the deployer's resetpassword sets back to the default).
. config/database.properties
PGPASSWORD=$DB_PASSWORD psql -q -h "$DB_HOST" -p "$DB_PORT" -U "$DB_USER" "$DB_NAME" \
  -c "UPDATE authidentity SET credential = md5('admin-test') WHERE ident = 'administrator'"
tool() { bash scripts/esp-admin.sh "$@" -username administrator -password admin-test 2>&1; }
check "admin tool: bad password" "InvalidCredentialsException" "$(bash scripts/esp-admin.sh -tailadminlog -username administrator -password wrong 2>&1)"
check "admin tool: tail admin log" "Delete authentication identities" "$(tool -tailadminlog)"
tool -setlogginglevel debug > /dev/null
check "admin tool: logging level" "esp.core.service.logging.level=DEBUG" "$(bash scripts/esp-admin.sh -getserversettings)"
tool -setlogginglevel info > /dev/null
tool -setstate standby > /dev/null
check "admin tool: standby" "esp.core.service.state=standby" "$(bash scripts/esp-admin.sh -getserversettings)"
tool -setstate started > /dev/null
check "admin tool: started" "esp.core.service.state=started" "$(bash scripts/esp-admin.sh -getserversettings)"
check "admin tool: directory sync" "ok" "$(tool -directorysync | grep -qi exception || echo ok)"
check "admin tool: log directory" '{"outcome" => "success"}' "$(tool -setlogdirectory "$PWD/run/wildfly/standalone/log")"
check "admin tool: restore server settings" '{"outcome" => "success"}' "$(tool -restoreserversettings)"
printf 'esp.deployer.jdbc.%s\n' driver=org.postgresql.Driver hostname=$DB_HOST hostport=$DB_PORT db.name=$DB_NAME \
  user=$DB_USER password=$DB_PASSWORD > run/admin-test-datasource.properties
check "deployer: create datasource" '{"outcome" => "success"}' "$(bash scripts/esp-deployer.sh -createdatasource -properties run/admin-test-datasource.properties 2>&1)"
printf 'esp.core.service.ldap.password=local-password\n' > run/admin-test-ldap.properties
check "admin tool: convert LDAP users" "ok" "$(tool -convertldapusers -properties run/admin-test-ldap.properties | grep -qi exception || echo ok)"
tool -restartadminserver > /dev/null
check "admin tool: admin server restarted" "200" "$(curl -s -o /dev/null -w '%{http_code}' "$URL/AdminService?wsdl")"
# DBmigrator (scripts/dbmigrator.sh) on the started server: it lists the legacy catalog; the import
# answers the licence check of its code; a wrong password and a closed port are refused.
cp server/src/test/resources/dalveza/portfolio/server/implementation/Legacy.json run/applications/native-server/catalogs/
check "DBmigrator: list" "Name: Legacy" "$(bash scripts/dbmigrator.sh -l -p admin-test 2>&1)"
check "catalogs for import: bad session" "<faultstring>InvalidCredentials" "$(identity listFetchCatalogsForImport "<arg0>no-session</arg0>")"
check "DBmigrator: import refused unlicensed" "Import not allowed: Portfolio license not found." "$(bash scripts/dbmigrator.sh -p admin-test Legacy 2>&1)"
check "DBmigrator: bad password" "Invalid Password" "$(bash scripts/dbmigrator.sh -l -p wrong 2>&1)"
check "DBmigrator: bad port" "Could not connect to Portfolio Server." "$(bash scripts/dbmigrator.sh -l -p admin-test -port 1 2>&1)"
rm run/applications/native-server/catalogs/Legacy.json
# The admin web app's port set with the admin tool: 8091 is taken (by the admin web app itself), so
# setupadminserver writes a free port to server.xml.
PORT=$(tool -setupadminserver | tail -1)
check "admin tool: admin port in server.xml" "<Connector port=\"$PORT\" redirectPort=" "$(cat run/admin/conf/server.xml)"
bash scripts/esp-deployer.sh -resetpassword > /dev/null 2>&1
check "deployer: password reset" "-" "$(identity login "<arg0>administrator</arg0><arg1>$ADMIN_PASSWORD</arg1>" | ret)"

# After scripts/stop.sh and scripts/start.sh the admin web app answers on that port; the admin
# service's setPorts sets 8091 back in server.xml for the next start.
bash scripts/stop.sh > /dev/null 2>&1
for i in $(seq 1 60); do curl -s -o /dev/null http://127.0.0.1:9990/ || break; sleep 1; done
bash scripts/start.sh >> run/start.log 2>&1 &
for i in $(seq 1 300); do [ "$(curl -s http://127.0.0.1:8090/CoreServiceLifecycleServlet)" = "[[started]]" ] && break; sleep 1; done
check "restart: admin web app on the new port" "200" "$(curl -s -o /dev/null -w '%{http_code}' "http://127.0.0.1:$PORT/AdminService?wsdl")"
check "restart: 8091 closed" "000" "$(curl -s -o /dev/null -w '%{http_code}' "$URL/AdminService?wsdl")"
ADMIN=$(curl -s "http://127.0.0.1:$PORT/AdminService?wsdl" | sed -n 's/.*soap:address location="\([^"]*\)".*/\1/p')
A="<arg0>$(admin login "<arg0>administrator</arg0><arg1>$ADMIN_PASSWORD</arg1>" | ret)</arg0>"
check "restart: ports" "<port>$PORT</port><token>esp.port.admin-web-app</token>" "$(admin getPorts "$A")"
admin setPorts "$A<arg1><port>8091</port><token>esp.port.admin-web-app</token></arg1>" > /dev/null
check "admin service: admin port set back" "<Connector port=\"8091\" redirectPort=" "$(cat run/admin/conf/server.xml)"

report admin-test
