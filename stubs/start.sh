#!/usr/bin/env bash
# Starts what one pipeline of the example needs and then the host stand-in, in the foreground:
# Redis (when none answers on 127.0.0.1:6379), the MongoDB stand-in on 127.0.0.1:27017 loaded
# with example/seed.json, and for "security" the Kafka broker on 127.0.0.1:9092.
# Usage: stubs/start.sh security|mapper|event   (from the project's root; Ctrl-C stops it all)
set -eu
pipeline=${1:?usage: stubs/start.sh security|mapper|event}
cd "$(dirname "$0")/.."
mvn -q -B -Dstyle.color=never compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:$(cat target/classpath.txt)"
quiet="-Dorg.slf4j.simpleLogger.log.org.mongodb=warn -Dorg.slf4j.simpleLogger.log.de.bwaldvogel=warn -Dorg.slf4j.simpleLogger.log.org.apache.kafka=warn"
pids=()
trap 'kill "${pids[@]}" 2>/dev/null; [ "$pipeline" = security ] && stubs/kafka/broker.sh stop' EXIT
redis-cli -h 127.0.0.1 ping > /dev/null 2>&1 || redis-server --bind 127.0.0.1 --port 6379 --daemonize yes > /dev/null
java $quiet -cp "$cp" standin.MongoLauncher 27017 stubs/example/seed.json &
pids+=($!)
[ "$pipeline" = security ] && stubs/kafka/broker.sh start
sleep 3
java $quiet -cp "$cp" standin.StreamingHost "$pipeline" stubs/example/streaming.properties &
pids+=($!)
wait "${pids[-1]}"
