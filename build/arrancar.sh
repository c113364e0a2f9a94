#!/usr/bin/env bash
# Starts the app the way this host runs it: with the replacement server of stubs/servidor running,
# Robolectric launches MainActivity (host/kotlin/com/zenrorex/app/host/ArranqueZenroRex.kt), prints
# the texts and buttons on the screen and saves a screenshot to target/arranque.png.
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/paquetes.sh
DIR=${ZENROREX_SERVIDOR_DIR:-/tmp/zenrorex-servidor}
# A server already running from DIR is reused and left running; one started here is stopped at the end.
if ! { [ -f "$DIR/servidor.pid" ] && kill -0 "$(cat "$DIR/servidor.pid")" 2>/dev/null; }; then
  trap 'bash stubs/servidor/iniciar.sh --parar "$DIR" >/dev/null 2>&1 || true' EXIT
fi
bash stubs/servidor/iniciar.sh "$DIR" >/dev/null
mvn -B -q test -Dtest=ArranqueZenroRex -Dsurefire.failIfNoSpecifiedTests=false \
  -Dhost.args="$(cat "$DIR/jvm.args")" "$@"
echo "Captura de pantalla: $(pwd)/target/arranque.png"
