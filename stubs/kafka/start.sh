#!/usr/bin/env bash
# Starts a local single-node Kafka broker (KRaft) on 127.0.0.1:${KAFKA_PORT:-29092} (controller on the
# next port) in the background, from Maven Central's kafka_2.13; waits until it answers. Data and log
# under ${KAFKA_DIR:-/tmp/artemis-kafka-<port>}.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
port=${KAFKA_PORT:-29092}
dir=${KAFKA_DIR:-/tmp/artemis-kafka-$port}
mkdir -p "$dir"
if (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; then echo "kafka already up"; exit 0; fi
[ -s "$dir/cp.txt" ] || mvn -q -B -f "$here/pom.xml" dependency:build-classpath -Dmdep.outputFile="$dir/cp.txt"
cat > "$dir/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:$((port + 1))
listeners=PLAINTEXT://127.0.0.1:$port,CONTROLLER://127.0.0.1:$((port + 1))
advertised.listeners=PLAINTEXT://127.0.0.1:$port
controller.listener.names=CONTROLLER
log.dirs=$dir/data
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
num.partitions=1
PROPS
java_cmd="java -Xmx512m -cp $(cat "$dir/cp.txt")"
if [ ! -f "$dir/data/meta.properties" ]; then
    $java_cmd kafka.tools.StorageTool format -t "$($java_cmd kafka.tools.StorageTool random-uuid 2>/dev/null)" -c "$dir/server.properties" >/dev/null 2>&1
fi
nohup $java_cmd kafka.Kafka "$dir/server.properties" > "$dir/kafka.log" 2>&1 &
for _ in $(seq 1 60); do
    (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && { echo "kafka up on 127.0.0.1:$port"; exit 0; }
    sleep 1
done
echo "kafka did not start; see $dir/kafka.log" >&2; exit 1
