#!/usr/bin/env bash
# Starts the client with the plain stand-ins beside it, all on loopback: the stand-in game server
# (port 2222) and the content, API and valet stand-ins (ports 18091, 18092, 18093). The client is
# pointed at them by the settings content.service.url and api.service.url (added to
# ~/.client.ini when that file has none) and the system property valet.service.url. The client's
# classpath also holds stubs/sound, which registers the stand-in sound device with Java Sound. The
# stand-ins stop when the client exits. Needs a display (here: run it under xvfb-run).
set -euo pipefail
cd "$(dirname "$0")/.."

mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:$(cat target/classpath.txt)"

java -cp "$cp" wyvern.standin.StandInGameServer 2222 &
java -cp "$cp" wyvern.stubs.web.WebStandIns 18091 18092 18093 127.0.0.1:2222 &
trap 'kill $(jobs -p) 2>/dev/null' EXIT

ini="$HOME/.client.ini"
grep -qs '^content.service.url=' "$ini" || echo 'content.service.url=http://127.0.0.1:18091' >> "$ini"
grep -qs '^api.service.url=' "$ini" || echo 'api.service.url=http://127.0.0.1:18092' >> "$ini"

java -Dvalet.service.url=http://127.0.0.1:18093 -cp "$cp:stubs/sound" wyvern.client.Client
