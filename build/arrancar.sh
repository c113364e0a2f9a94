#!/usr/bin/env bash
# Starts the app the way this host runs it: with the replacement server of stubs/servidor running,
# Robolectric launches MainActivity (host/kotlin/com/zenrorex/app/host/ArranqueZenroRex.kt), prints
# the texts and buttons on the screen and saves a screenshot to target/arranque.png.
set -euo pipefail
cd "$(dirname "$0")/.."
source build/con-servidor.sh
mvn -B -q test -Dtest=ArranqueZenroRex -Dsurefire.failIfNoSpecifiedTests=false \
  -Dhost.args="$(cat "$DIR/jvm.args")" "$@"
echo "Captura de pantalla: $(pwd)/target/arranque.png"
