#!/bin/bash
# The admin tool: runs the admin commands given as arguments (no arguments prints them), e.g.
# scripts/esp-admin.sh -getserversettings. Builds the server first if needed; reads and writes the
# server's preferences in run/.preferences.
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
[ -f "$ROOT/server/target/classpath.txt" ] || (cd "$ROOT" && mvn -B -q package -DskipTests)
. "$ROOT/scripts/preferences.sh"
# The EJB API (provided by the host, so not in classpath.txt) and, first, WildFly's client library
# for the commands that call the running server's EJBs by their ejb: names (connection in
# config/wildfly-config.xml; it reads and writes JDK internals that JDK 17 opens only on request),
# from the WildFly the build unpacks.
WILDFLY=$(ls -d "$ROOT"/ear/target/wildfly-*)
EJB_API=$(ls "$WILDFLY"/modules/system/layers/base/javax/ejb/api/main/*.jar)
OPENS=$(for p in java.base/java.lang java.base/java.lang.invoke java.base/java.lang.reflect java.base/java.io \
  java.base/java.security java.base/java.util java.base/java.util.concurrent java.management/javax.management \
  java.naming/javax.naming; do printf -- '--add-opens=%s=ALL-UNNAMED ' "$p"; done)
exec java $OPENS $PREFS_OPTS -Dwildfly.config.url="$ROOT/config/wildfly-config.xml" \
  -cp "$WILDFLY/bin/client/jboss-client.jar:$ROOT/server/target/classes:$(cat "$ROOT/server/target/classpath.txt"):$EJB_API" \
  dalveza.esp.admin.cli.EspAdminMain "$@"
