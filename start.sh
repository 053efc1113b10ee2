#!/usr/bin/env bash
# Starts the server with what it needs: PostgreSQL on loopback and the stand-in server of stubs/
# for the outside HTTP services (port 18090). Run `mvn -B -ntp install -DskipTests` (or .ci/run)
# first. Extra arguments go to the server, e.g. --alx.edition=PRO
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME="${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}"
VERSION=1.0.0-SNAPSHOT
bash .ci/postgres.sh
mkdir -p garlania-home/cache garlania-home/extensions && touch garlania-home/datasource.properties
"$JAVA_HOME/bin/java" -cp stubs/target/stubs-$VERSION.jar com.garlania.stubs.server.OutsideServicesServer 18090 \
	--version=$VERSION > garlania-home/stubs-server.log 2>&1 &
STUBS=$!
trap 'kill $STUBS 2>/dev/null' EXIT
"$JAVA_HOME/bin/java" -jar app/target/app-$VERSION.jar "$@"
