#!/bin/bash
# Installs PostgreSQL 15 from Debian if needed, starts its cluster and creates the server's user and
# database (settings in config/database.properties) when they do not exist yet, and gives the user
# the password of those settings.
set -e
cd "$(dirname "$0")/.."
. config/database.properties

if dpkg-query -W -f='${db:Status-Status}\n' postgresql postgresql-15 2>&1 | grep -qvx installed; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
pg_ctlcluster 15 main start >/dev/null 2>&1 || true
for i in $(seq 1 30); do
  su postgres -c "psql -tAc 'select 1'" >/dev/null 2>&1 && break
  sleep 1
done

if [ -z "$(su postgres -c "psql -tAc \"select 1 from pg_roles where rolname='$DB_USER'\"")" ]; then
  su postgres -c "psql -qc \"create user $DB_USER password '$DB_PASSWORD' createdb\""
else
  su postgres -c "psql -qc \"alter user $DB_USER password '$DB_PASSWORD'\""
fi
if [ -z "$(su postgres -c "psql -tAc \"select 1 from pg_database where datname='$DB_NAME'\"")" ]; then
  su postgres -c "createdb -O $DB_USER $DB_NAME"
fi
