#!/usr/bin/env bash
# The start: builds the app and runs it under Robolectric with the stand-in servers (see README).
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test < /dev/null
android_all=$(tr ':' '\n' < target/classpath.txt | grep "/android-all-")
graphics=""
[ "$(uname -m)" = x86_64 ] && graphics="-Drobolectric.graphicsMode=NATIVE"
exec java -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)" \
  -Drobolectric.usePreinstrumentedJars=false -Drobolectric.offline=true \
  -Drobolectric.dependency.dir="$(dirname "$android_all")" \
  -Djdk.net.hosts.file=stubs/hosts $graphics "$@" dallera.letstalk.Start
