#!/usr/bin/env bash
# Builds the app and runs all its tests, with the replacement server of stubs/servidor running.
# On a fresh machine it first installs the Debian packages the build needs.
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/paquetes.sh
DIR=${ZENROREX_SERVIDOR_DIR:-/tmp/zenrorex-servidor}
bash stubs/servidor/iniciar.sh "$DIR" >/dev/null
trap 'bash stubs/servidor/iniciar.sh --parar "$DIR" >/dev/null 2>&1 || true' EXIT
mvn -B clean test -Dhost.args="$(cat "$DIR/jvm.args")" "$@"
