# Sourced by build/probar.sh and build/arrancar.sh from the project's root: installs the Debian packages the
# build needs and starts the replacement server of stubs/servidor. A server already running from DIR is
# reused and left running; one started here is stopped when the calling script exits.
bash build/paquetes.sh
DIR=${ZENROREX_SERVIDOR_DIR:-/tmp/zenrorex-servidor}
if ! { [ -f "$DIR/servidor.pid" ] && kill -0 "$(cat "$DIR/servidor.pid")" 2>/dev/null; }; then
  trap 'bash stubs/servidor/iniciar.sh --parar "$DIR" >/dev/null 2>&1 || true' EXIT
fi
bash stubs/servidor/iniciar.sh "$DIR" >/dev/null
