#!/usr/bin/env bash
# Runs a command beside a local S3-compatible test server, then stops the server. The server is
# Adobe's S3Mock (com.adobe.testing:s3mock, the executable jar), fetched from Maven Central on
# first use; it listens on http://127.0.0.1:9090 and starts with the bucket "uploads".
# Usage: stubs/with-s3mock.sh mvn -B test
set -u
version=4.11.0
jar="$HOME/.m2/repository/com/adobe/testing/s3mock/$version/s3mock-$version-exec.jar"
if [ ! -f "$jar" ]; then
    mvn -B -q dependency:get -Dartifact="com.adobe.testing:s3mock:$version:jar:exec" -Dtransitive=false || exit 1
fi
log="${TMPDIR:-/tmp}/s3mock.log"
java -jar "$jar" --com.adobe.testing.s3mock.store.initialBuckets=uploads > "$log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null; wait $server 2>/dev/null' EXIT
for _ in $(seq 120); do
    (exec 3<>/dev/tcp/127.0.0.1/9090) 2>/dev/null && break
    kill -0 $server 2>/dev/null || { cat "$log"; exit 1; }
    sleep 1
done
"$@"
