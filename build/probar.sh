#!/usr/bin/env bash
# Builds the app and runs all its tests, with the replacement server of stubs/servidor running.
# On a fresh machine it first installs the Debian packages the build needs.
set -euo pipefail
cd "$(dirname "$0")/.."
source build/con-servidor.sh
mvn -B clean test -Dhost.args="$(cat "$DIR/jvm.args")" "$@"
