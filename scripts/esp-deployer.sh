#!/bin/bash
# The deployer tool: runs the deployer commands given as arguments (no arguments prints them),
# e.g. scripts/esp-deployer.sh -runsql script.sql -properties deployer.properties. Builds the
# server first if needed; reads and writes the server's preferences in run/.preferences.
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
[ -f "$ROOT/server/target/classpath.txt" ] || (cd "$ROOT" && mvn -B -q package -DskipTests)
. "$ROOT/scripts/preferences.sh"
exec java $PREFS_OPTS -cp "$ROOT/server/target/classes:$(cat "$ROOT/server/target/classpath.txt")" \
  dalveza.esp.deployer.cli.EspDeployerMain "$@"
