#!/usr/bin/env bash
# Starts the stand-in server and the app under Robolectric, gives car selection the car type and
# plate, and saves a picture of the home screen to target/home.png.
# Usage: bash start.sh "<car type>" "<plate>" [-Dlat=... -Dlon=...]
set -e
cd "$(dirname "$0")"
[ -n "$2" ] || { echo 'usage: bash start.sh "<car type>" "<plate>"'; exit 2; }
[ -d stubs/server/node_modules ] || (cd stubs/server && npm ci --no-audit --no-fund)
node stubs/server/server.js &
server=$!
trap 'kill $server 2>/dev/null' EXIT
mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false "-Dcar.type=$1" "-Dcar.plate=$2" "${@:3}"
