#!/bin/bash
# DBmigrator: lists (-l) or imports legacy catalogs into the running server, as the administrator
# (-p password, else asked for), through the identity and admin SOAP services (port 8091, or -port).
# Builds the client module first if needed.
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
[ -f "$ROOT/client/target/classpath.txt" ] || (cd "$ROOT" && mvn -B -q install -DskipTests -pl client -am)
exec java -cp "$ROOT/client/target/classes:$(cat "$ROOT/client/target/classpath.txt")" \
  dalveza.portfolio.DBmigrator.DBmigratorMain "$@"
