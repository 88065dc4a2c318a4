#!/bin/bash
# The admin tool: runs the admin commands given as arguments (no arguments prints them), e.g.
# scripts/esp-admin.sh -getserversettings. Builds the server first if needed; reads and writes the
# server's preferences in run/.preferences.
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
[ -f "$ROOT/server/target/classpath.txt" ] || (cd "$ROOT" && mvn -B -q package -DskipTests)
. "$ROOT/scripts/preferences.sh"
# The EJB API (provided by the host, so not in classpath.txt) from the WildFly the build unpacks.
EJB_API=$(ls "$ROOT"/ear/target/wildfly-*/modules/system/layers/base/javax/ejb/api/main/*.jar)
exec java $PREFS_OPTS -cp "$ROOT/server/target/classes:$(cat "$ROOT/server/target/classpath.txt"):$EJB_API" \
  dalveza.esp.admin.cli.EspAdminMain "$@"
