#!/bin/bash
# Starts the Elasticsearch stand-in (stubs/elasticsearch: embedded 2.4.6 with Groovy scripts) in the
# background unless something already answers on localhost:9200, and waits until it answers.
# Data and log in run/elasticsearch.
set -e
cd "$(dirname "$0")/.."
ROOT=$(pwd)
ES_HOME=$ROOT/run/elasticsearch
URL=http://localhost:9200/

curl -s "$URL" >/dev/null 2>&1 && exit 0
if [ ! -f stubs/elasticsearch/target/classpath.txt ]; then
  mvn -B -q package -pl stubs/elasticsearch -am
fi
mkdir -p "$ES_HOME"
CP="$ROOT/stubs/elasticsearch/target/elasticsearch-launcher-1.0-SNAPSHOT.jar:$(cat stubs/elasticsearch/target/classpath.txt)"
nohup java -Xms256m -Xmx1g --add-opens java.base/java.lang=ALL-UNNAMED -Dmapper.allow_dots_in_name=true -Des.path.repo="${ES_PATH_REPO:-$ROOT/run}" -cp "$CP" \
  dalveza.stubs.elasticsearch.Launcher "$ES_HOME" >"$ES_HOME/elasticsearch.log" 2>&1 &
echo $! >"$ES_HOME/pid"
for i in $(seq 1 60); do
  curl -s "$URL" >/dev/null 2>&1 && exit 0
  kill -0 "$(cat "$ES_HOME/pid")" 2>/dev/null || break
  sleep 1
done
echo "elasticsearch did not start, see $ES_HOME/elasticsearch.log" >&2
exit 1
