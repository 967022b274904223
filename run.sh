#!/usr/bin/env bash
# Runs the plug-in in Mirai Console with the QQ stand-in (stubs/qq) and the dice cloud server stand-in
# (stubs/diceserver). Lines for the stand-in come from standard input, e.g.
#   mvn -o package -DskipTests && bash run.sh < input.txt
# Extra arguments go to the console's JVM (e.g. -Dqq.wait=70 -Dqq.bot=10001).
# The console root is $BUILD_DIR/console (default target/console); its data stays between runs.
set -euo pipefail
cd "$(dirname "$0")"
BUILD=$(realpath -m "${BUILD_DIR:-target}")
ROOT=$BUILD/console

mvn_try() { mvn -o -q -B "$@" || mvn -q -B "$@"; }   # offline first, then from the registry

JAR=$(ls "$BUILD"/zhao-dice-*.jar 2>/dev/null | grep -v original | head -n 1 || true)
if [ -z "$JAR" ]; then
    mvn_try package -DskipTests -Dbuild.dir="$BUILD" >&2
    JAR=$(ls "$BUILD"/zhao-dice-*.jar | grep -v original | head -n 1)
fi

mkdir -p "$ROOT/plugins" "$ROOT/standin"
cp "$JAR" "$ROOT/plugins/zhao-dice.jar"
rm -rf "$ROOT/standin/qq" && cp -r "$BUILD/classes/qq" "$ROOT/standin/"
[ -s "$ROOT/console.cp" ] || mvn_try -f stubs/qq/console-pom.xml dependency:build-classpath \
    -Dmdep.outputFile="$ROOT/console.cp" >&2
mvn_try -f stubs/qq/ktor-prefetch.xml dependency:resolve >/dev/null
CP=$(cat "$ROOT/console.cp")

# the dice cloud server stand-in prints "DICE_SERVER <url>" once it listens
: > "$ROOT/diceserver.log"
java -cp "$CP:$JAR" diceserver.DiceServerStandIn 0 "$ROOT/diceserver" < /dev/null > "$ROOT/diceserver.log" 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null || true' EXIT
for _ in $(seq 100); do
    URL=$(sed -n 's/^DICE_SERVER //p' "$ROOT/diceserver.log")
    [ -n "$URL" ] && break
    sleep 0.2
done
echo "dice server stand-in: ${URL:?dice server stand-in did not start, see $ROOT/diceserver.log}"

cd "$ROOT"
while :; do
    set +e
    java -Dzhao.dice.server="$URL" "$@" -cp "$CP:standin" qq.MainKt
    rc=$?
    set -e
    # DiceManager.reboot() exits with 16991, of which the shell sees the low 8 bits: start again
    [ $rc -eq $((16991 % 256)) ] || break
    echo "plug-in asked for a reboot, restarting the console"
done
exit $rc
