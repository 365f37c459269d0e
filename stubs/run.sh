#!/usr/bin/env bash
# Starts one program with the stand-ins: relay (the Steam stand-in), client or server (the
# Minecraft stand-in with the mod). Arguments starting with -D go to the JVM, the rest to the program.
set -e
cd "$(dirname "$0")/.."
kind=${1:-}
case $kind in
    relay|client|server) shift ;;
    *) echo "usage: stubs/run.sh relay|client|server [-Dname=value ...] [arguments]" >&2; exit 2 ;;
esac
[ -f mod/target/run-classpath.txt ] || mvn -B -q -DskipTests package
jvm=()
args=()
for argument in "$@"; do
    case $argument in
        -D*) jvm+=("$argument") ;;
        *) args+=("$argument") ;;
    esac
done
classpath="mod/target/classes:$(cat mod/target/run-classpath.txt)"
case $kind in
    relay) exec java "${jvm[@]}" -cp "$classpath" stub.steam.SteamRelay "${args[@]}" ;;
    *) exec java "${jvm[@]}" -cp "$classpath" net.fabricmc.loader.launch.StandInLauncher "$kind" "${args[@]}" ;;
esac
