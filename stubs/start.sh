#!/usr/bin/env bash
# Starts the stand-in container (container.Launcher) with the built bundle on a fresh copy of the sample
# data dir stubs/data, building first where the build is missing or older than the sources.
# Options such as -Dmachine.device.id=ID, -Dmachine.cloud.upload.url=URL or -Dmachine.watchdog=false go to java.
set -e
cd "$(dirname "$0")/.."
jar=target/commandhandler-machinecomm-1.0.0.jar
if [ ! -f "$jar" ] || [ -n "$(find pom.xml src stubs -newer "$jar" -print -quit)" ]; then
  mvn -q -B -Dstyle.color=never -DskipTests package >&2
fi
data=$(mktemp -d)
cp -r stubs/data/. "$data"
echo "data dir: $data" >&2
exec java -Dpredix.data.dir="$data" "$@" -cp "target/classes:$(cat target/classpath.txt)" container.Launcher "$jar"
