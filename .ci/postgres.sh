#!/usr/bin/env bash
# Starts PostgreSQL as its own service user on loopback and creates the role and database that
# app/src/main/resources/application.properties names (garlania/garlania, database garlania).
set -euo pipefail
VER="$(ls /usr/lib/postgresql | sort -n | tail -n 1)"
if ! pg_lsclusters -h | grep -q .; then
	pg_createcluster "$VER" main
fi
CLUSTER="$(pg_lsclusters -h | head -n 1 | awk '{print $1" "$2}')"
pg_ctlcluster $CLUSTER start 2>/dev/null || true
for i in $(seq 1 30); do pg_isready -h 127.0.0.1 -q && break; sleep 1; done
su postgres -c "psql -q -tAc \"SELECT 1 FROM pg_roles WHERE rolname='garlania'\"" | grep -q 1 ||
	su postgres -c "psql -q -c \"CREATE ROLE garlania LOGIN SUPERUSER PASSWORD 'garlania'\""
su postgres -c "psql -q -tAc \"SELECT 1 FROM pg_database WHERE datname='garlania'\"" | grep -q 1 ||
	su postgres -c "createdb -O garlania garlania"
