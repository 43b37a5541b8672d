#!/usr/bin/env bash
# Starts the MicroEmulator window with the MIDlet JAR and the stand-ins in stubs/: the phone
# (stubs.phone.Series40Phone; its files and record stores stay in phone/), the JSR-226 and JSR-135
# APIs, and the HTTP server stand-in (stubs.server.AppServer on 127.0.0.1), which the emulator
# reaches through the JVM's proxy settings. Needs a display (e.g. xvfb-run -a bash start.sh).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
mvn -q -B -pl stubs dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="stubs/target/ntb-stubs-2.0.jar:$(cat stubs/target/classpath.txt)"
PORT="${PORT:-18080}"
mkdir -p phone
java -cp "$CP" stubs.server.AppServer "$PORT" stubs/appserver.properties phone/reports &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
java -javaagent:stubs/target/ntb-stubs-2.0.jar -Duser.home="$PWD/phone" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "$CP" \
	org.microemu.app.Main --impl stubs.phone.Series40Phone --rms file midlet/target/NokiaThemeBuilder.jar
