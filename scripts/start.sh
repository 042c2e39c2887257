#!/usr/bin/env bash
# Starts the app: the pimatic stand-in from stubs/pimatic, then the app under Robolectric (its host
# here) through src/test/.../Launcher.java, which prints the tabs and cards of the main screen and
# saves it to target/main-screen.png.
#   scripts/start.sh [port [user [password]]]
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${1:-8080} USER_NAME=${2:-admin} PASSWORD=${3:-secret}
[ -d stubs/pimatic/node_modules ] || (cd stubs/pimatic && npm ci --no-audit --no-fund)
node stubs/pimatic/server.js --port "$PORT" --user "$USER_NAME" --password "$PASSWORD" &
SERVER=$!
trap 'kill $SERVER' EXIT
mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false \
    -Dpimatic.host=127.0.0.1 -Dpimatic.port="$PORT" -Dpimatic.user="$USER_NAME" -Dpimatic.password="$PASSWORD"
