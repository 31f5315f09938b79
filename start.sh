#!/usr/bin/env bash
# The start: builds, then runs the terminal in its host (Robolectric with the phone stand-in)
# against the dispatch-server stand-in on 127.0.0.1. Reads "$..." and "tap VIEW_ID" lines on stdin.
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Dmaven.repo.local="$HOME/.m2/repository" \
  -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)" \
  infinity.skat.stubs.Start
