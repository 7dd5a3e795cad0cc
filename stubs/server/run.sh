#!/bin/sh
# Stand-in for the app's REST backend: compiles stubs/server/src and starts stubserver.StubServer
# on 127.0.0.1. Usage: stubs/server/run.sh [port (default 8080, 0 = a free one)] [seed.json]
set -e
DIR=$(cd "$(dirname "$0")" && pwd)
GSON=${GSON_JAR:-$HOME/.m2/repository/com/google/code/gson/gson/2.13.2/gson-2.13.2.jar}
[ -f "$GSON" ] || mvn -q dependency:get -Dartifact=com.google.code.gson:gson:2.13.2
OUT=${TMPDIR:-/tmp}/stubserver-classes
mkdir -p "$OUT"
javac -nowarn -d "$OUT" -cp "$GSON" "$DIR"/src/stubserver/*.java
exec java -Djava.awt.headless=true -cp "$OUT:$GSON" stubserver.StubServer "${1:-8080}" "${2:-$DIR/seed.json}"
