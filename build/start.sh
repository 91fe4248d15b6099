#!/usr/bin/env bash
# Starts the app in Robolectric as a device does and lets a person use it from the terminal:
#   build/start.sh [--data FOLDER] [ACTIONS_FILE]
# Actions come from ACTIONS_FILE, else from standard input; --data keeps the app's data in FOLDER
# between runs (without it every run starts fresh). JAVA_OPTS adds JVM options, e.g. the hosts file
# and trust store that point the app at the stub servers. Compiles first when sources have changed.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
[ -d "$root/target/aars" ] || bash "$root/build/aars.sh" >&2
cp="$root/target/start-classpath.txt"
if [ ! -f "$cp" ] || [ -n "$(find "$root/pom.xml" "$root/src" "$root/stubs" -newer "$cp" -type f 2>/dev/null | head -1)" ]; then
  mvn -B -q -f "$root/pom.xml" test-compile dependency:build-classpath -Dmdep.outputFile="$cp" >&2
fi
# shellcheck disable=SC2086  # JAVA_OPTS holds several options
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx3g -XX:TieredStopAtLevel=1 --add-opens=java.base/java.io=ALL-UNNAMED ${JAVA_OPTS:-} \
  -cp "$root/target/test-classes:$root/target/classes:$root/target/test-config:$(cat "$cp")" \
  ru.obrizo.collector.start.AppStart "$@"
