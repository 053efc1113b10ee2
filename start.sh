#!/usr/bin/env bash
# Starts the server with what it needs: PostgreSQL on loopback and the stand-in servers of stubs/.
# Run `mvn -B -ntp install` (or .ci/run) first. Extra arguments go to the server, e.g.
# --alx.edition=PRO
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME="${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}"
bash .ci/postgres.sh
exec "$JAVA_HOME/bin/java" -jar app/target/app-1.0.0-SNAPSHOT.jar "$@"
