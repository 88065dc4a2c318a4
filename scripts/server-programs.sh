#!/bin/bash
# Puts the programs the server starts itself where it starts them, under <server home>/applications
# (server home: the argument, else run/): the native agent (stubs/native-agent), which writes its
# port anew, the NetPublish server (stubs/netpublish) with Node.js, installed if needed, and the
# catalog dumper (stubs/catalog-dumper), which reads legacy catalogs from native-server/catalogs.
set -e
cd "$(dirname "$0")/.."
ROOT=$(pwd)
APPS=${1:-$ROOT/run}/applications

mkdir -p "$APPS/native-agent" && rm -f "$APPS/native-agent/native-agent.port"
ln -sfn "$ROOT/stubs/native-agent/native-agent" "$APPS/native-agent/native-agent.exe"
command -v node >/dev/null || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq nodejs >/dev/null; }
mkdir -p "$APPS/netpublish/bin"
ln -sfn "$(command -v node)" "$APPS/netpublish/node.exe"
ln -sfn "$ROOT/stubs/netpublish/bin/www" "$APPS/netpublish/bin/www"
mkdir -p "$APPS/native-server/catalog-dumper.app/Contents/MacOS" "$APPS/native-server/catalogs"
ln -sfn "$ROOT/stubs/catalog-dumper/catalog-dumper" "$APPS/native-server/catalog-dumper.app/Contents/MacOS/catalog-dumper"
