#!/usr/bin/env bash
# Starts the bundles in Apache Felix against the stand-in update site stubs/site, served on
# 127.0.0.1:${SWUP_PORT:-8765}, then stops the framework once the handler's start is done.
# SWUP_MANIFEST names the manifest asked for (default updateApplication.json).
set -euo pipefail
cd "$(dirname "$0")/.."
port=${SWUP_PORT:-8765}
site=http://127.0.0.1:$port
mvn -B -q package -DskipTests
for artifact in org.apache.felix:org.apache.felix.main:7.0.5 com.google.code.gson:gson:2.11.0; do
  mvn -B -q dependency:copy -Dartifact=$artifact -DoutputDirectory=target/felix
done
python3 -m http.server "$port" --bind 127.0.0.1 --directory stubs/site > /dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
sleep 1
root=$PWD/target/demo/App.app/Contents/Eclipse
rm -rf target/demo && mkdir -p target/demo/App.app/Contents/Eclipse target/demo/user
bundles="file:target/felix/gson-2.11.0.jar"
for bundle in stubs protocol handler; do bundles="$bundles file:target/swup-1.0.0-SNAPSHOT-$bundle.jar"; done
java -Djava.util.logging.config.file=stubs/logging.properties \
  -Dorg.osgi.framework.storage=target/felix/cache -Dorg.osgi.framework.storage.clean=onFirstInit \
  -Dfelix.auto.start.1="$bundles" \
  -Dswup.manifest.url="$site/${SWUP_MANIFEST:-updateApplication.json}" -Dswup.base.download.url="$site/" \
  -Dswup.application.root="$root" -Dswup.standard.user.folder="$PWD/target/demo/user" \
  -Dswup.public.keys=stubs/public-key.pem -Dswup.installed.manifest=stubs/installed.json \
  -Dswup.executable.name=App -Dswup.friendly.name="Demo App" \
  -jar target/felix/org.apache.felix.main-7.0.5.jar > target/felix/run.log 2>&1 &
felix=$!
tail -n +1 -f --pid=$felix target/felix/run.log &
until grep -q "Update check done." target/felix/run.log 2> /dev/null; do sleep 1; done
sleep 1
kill $felix && wait $felix || true
