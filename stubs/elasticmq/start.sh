#!/usr/bin/env bash
# Starts the SQS stand-in (ElasticMQ) in the background on 127.0.0.1:9324, unless it already
# answers there, and waits until it does. Its log goes to stubs/elasticmq/elasticmq.log.
set -eu
cd "$(dirname "$0")"
answers() { curl -s -o /dev/null "http://127.0.0.1:9324/?Action=ListQueues"; }
if answers; then exit 0; fi
mvn -B -q dependency:resolve dependency:resolve-plugins > elasticmq.log 2>&1
nohup mvn -B -q exec:exec >> elasticmq.log 2>&1 &
for _ in $(seq 1 300); do
  if answers; then exit 0; fi
  sleep 1
done
echo "the SQS stand-in did not start; see stubs/elasticmq/elasticmq.log" >&2
exit 1
