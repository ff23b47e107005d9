#!/usr/bin/env bash
# Stand-in for a Kafka installation: formats and starts a single-node KRaft broker on 127.0.0.1
# from Maven Central's org.apache.kafka:kafka_2.13. Usage: broker.sh start|stop|consume TOPIC
# Port from KAFKA_PORT (default 9092); data, log and pid under KAFKA_DIR (default /tmp/security-kafka).
set -eu
here=$(cd "$(dirname "$0")" && pwd)
port=${KAFKA_PORT:-9092}
dir=${KAFKA_DIR:-/tmp/security-kafka}
mkdir -p "$dir"
cp_file="$dir/classpath.txt"
[ "$cp_file" -nt "$here/pom.xml" ] || mvn -q -B -Dstyle.color=never -f "$here/pom.xml" dependency:build-classpath -Dmdep.outputFile="$cp_file" > /dev/null
cp=$(cat "$cp_file")
case "${1:-start}" in
start)
  cat > "$dir/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:$((port + 1))
listeners=PLAINTEXT://127.0.0.1:$port,CONTROLLER://127.0.0.1:$((port + 1))
advertised.listeners=PLAINTEXT://127.0.0.1:$port
controller.listener.names=CONTROLLER
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
log.dirs=$dir/data
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
num.partitions=1
auto.create.topics.enable=true
PROPS
  printf 'log4j.rootLogger=WARN, stdout\nlog4j.appender.stdout=org.apache.log4j.ConsoleAppender\nlog4j.appender.stdout.layout=org.apache.log4j.PatternLayout\nlog4j.appender.stdout.layout.ConversionPattern=[%%d] %%p %%m (%%c)%%n\n' > "$dir/log4j.properties"
  rm -rf "$dir/data"
  java -cp "$cp" -Dlog4j.configuration="file:$dir/log4j.properties" kafka.tools.StorageTool format \
    -t "$(java -cp "$cp" kafka.tools.StorageTool random-uuid)" -c "$dir/server.properties" > "$dir/format.log"
  nohup java -Xmx512m -cp "$cp" -Dlog4j.configuration="file:$dir/log4j.properties" kafka.Kafka \
    "$dir/server.properties" > "$dir/broker.log" 2>&1 &
  echo $! > "$dir/broker.pid"
  for _ in $(seq 60); do
    (echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null && { echo "kafka broker on 127.0.0.1:$port"; exit 0; }
    sleep 1
  done
  echo "kafka broker did not start, see $dir/broker.log"; exit 1 ;;
stop)
  [ -f "$dir/broker.pid" ] && kill "$(cat "$dir/broker.pid")" 2>/dev/null || true ;;
consume)
  java -cp "$cp" -Dlog4j.configuration="file:$dir/log4j.properties" org.apache.kafka.tools.consumer.ConsoleConsumer \
    --bootstrap-server "127.0.0.1:$port" --topic "$2" --from-beginning ;;
esac
