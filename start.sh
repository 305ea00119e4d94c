#!/usr/bin/env bash
# Builds the MIDlet suite and starts it in MicroEmulator's window on the 240x320 device, with the
# score server's stand-in (stubs/ScoreServer.java) on 127.0.0.1 as the MIDlet's HTTP proxy.
set -euo pipefail
cd "$(dirname "$0")"
port=${SCORE_PORT:-8089}
mvn -q -B package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
# MIDI playback needs an audio line: with no sound card, ALSA's default PCM is the null device.
if ! grep -qs '^ *[0-9]' /proc/asound/cards && [ ! -e /etc/asound.conf ] && [ ! -e ~/.asoundrc ]; then
    printf 'pcm.!default { type null }\n' > ~/.asoundrc
fi
java stubs/ScoreServer.java "$port" &
trap 'kill $!' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -cp "$(cat target/classpath.txt)" \
    org.microemu.app.Main --device org/microemu/device/large/device.xml --appclasspath target/pumpitup.jar PumpItUp
