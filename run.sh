#!/bin/sh
# Starts the app in its host, Robolectric: ./run.sh [file.pdf]
# Builds if needed, starts the stand-in servers of stubs/*/start.sh (installing the Debian
# packages each lists in stubs/*/packages), runs LauncherActivity (with a VIEW intent for the PDF
# when one is given), prints the texts of the screen it opens and writes a screenshot PNG.
set -e
cd "$(dirname "$0")"
pdf=""
if [ -n "$1" ]; then pdf="-Dpdf=$(realpath "$1")"; fi

for list in stubs/*/packages; do
    [ -f "$list" ] || continue
    for pkg in $(cat "$list"); do
        dpkg -s "$pkg" >/dev/null 2>&1 || missing="$missing $pkg"
    done
done
if [ -n "$missing" ]; then apt-get update -q && apt-get install -y -q $missing; fi

pids=""
trap 'for p in $pids; do kill -- -$p 2>/dev/null || true; done' EXIT
trap 'exit 1' INT TERM
for server in stubs/*/start.sh; do
    [ -f "$server" ] || continue
    setsid sh "$server" >/dev/null 2>&1 &    # its own process group, stopped as a group
    pids="$pids $!"
done
sleep 1

mkdir -p target
shot="$PWD/target/screenshot.png"
if mvn -q test -Dtest=AppStart -Dscreenshot="$shot" $pdf > target/run.log 2>&1; then
    grep '^== ' target/run.log
else
    tail -n 60 target/run.log
    echo "start failed; full log: target/run.log"
    exit 1
fi
