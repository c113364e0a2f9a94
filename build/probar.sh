#!/usr/bin/env bash
# Builds the app and runs all its tests, with the replacement server of stubs/servidor running.
# On a fresh machine it first installs the Debian packages the build needs.
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/paquetes.sh
DIR=${ZENROREX_SERVIDOR_DIR:-/tmp/zenrorex-servidor}
# A server already running from DIR is reused and left running; one started here is stopped at the end.
if ! { [ -f "$DIR/servidor.pid" ] && kill -0 "$(cat "$DIR/servidor.pid")" 2>/dev/null; }; then
  trap 'bash stubs/servidor/iniciar.sh --parar "$DIR" >/dev/null 2>&1 || true' EXIT
fi
bash stubs/servidor/iniciar.sh "$DIR" >/dev/null
mvn -B clean test -Dhost.args="$(cat "$DIR/jvm.args")" "$@"
