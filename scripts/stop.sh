#!/bin/bash
# Stops the server that scripts/start.sh started.
cd "$(dirname "$0")/.."
run/wildfly/bin/jboss-cli.sh --connect --command=:shutdown
