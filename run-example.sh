#!/usr/bin/env bash
# Builds the project, starts the activation stand-in (stubs/java/com/lantelio/jintegra/
# ActivationServer.java) on a free loopback port, runs example.Main against it and stops it.
set -eu
cd "$(dirname "$0")"
mvn -B -q -DskipTests package
cp=target/classes
host=-Dcom.lantelio.jintegra.server=127.0.0.1
log=$(mktemp)
java -cp "$cp" "$host" com.lantelio.jintegra.ActivationServer 0 b3f1c6a2-5d4e-4f7a-9c1b-2e3d4f5a6b70=example.Calculator >"$log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null; rm -f "$log"' EXIT
for i in $(seq 300); do
  port=$(sed -n 's/^ActivationServer listening on .*\[\([0-9]*\)\]$/\1/p' "$log")
  [ -n "$port" ] && break
  kill -0 $server 2>/dev/null || { cat "$log"; exit 1; }
  sleep 0.1
done
[ -n "$port" ] || { cat "$log"; exit 1; }
java -cp "$cp" "$host" example.Main "$port"
