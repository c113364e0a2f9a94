#!/usr/bin/env bash
# Starts the ZenroRex replacement backend (servidor.py) on https://127.0.0.1:443 for all app hosts.
#   iniciar.sh [dir]           make cert/trust store/hosts once in dir, start, print the JVM flags
#   iniciar.sh --parar [dir]   stop the server started from dir
# dir defaults to /tmp/zenrorex-servidor (database, uploads, log, pid, cert all live there).
set -euo pipefail

AQUI="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
HOSTS=(login.example servidor.example recuperacion.example zenrorex-server.example
       perfiles.example zenrorex.example api.example clipx.example)
CLAVE_ALMACEN=zenrorex

vivo() { [[ -f "$1/servidor.pid" ]] && kill -0 "$(cat "$1/servidor.pid")" 2>/dev/null; }

if [[ "${1:-}" == "--parar" ]]; then
  DIR="${2:-/tmp/zenrorex-servidor}"
  if vivo "$DIR"; then
    PID="$(cat "$DIR/servidor.pid")"
    kill "$PID"
    for _ in $(seq 50); do kill -0 "$PID" 2>/dev/null || break; sleep 0.1; done
    echo "servidor detenido (pid $PID)"
  else
    echo "no hay servidor en marcha en $DIR"
  fi
  rm -f "$DIR/servidor.pid"
  exit 0
fi

DIR="${1:-/tmp/zenrorex-servidor}"
mkdir -p "$DIR"
DIR="$(cd "$DIR" && pwd)"

# 1. Self-signed certificate naming all eight hosts (made once).
if [[ ! -s "$DIR/cert.pem" || ! -s "$DIR/key.pem" ]]; then
  SAN="$(printf 'DNS:%s,' "${HOSTS[@]}")"
  openssl req -x509 -newkey rsa:2048 -sha256 -days 3650 -nodes \
    -keyout "$DIR/key.pem" -out "$DIR/cert.pem" -subj "/CN=ZenroRex servidor local" \
    -addext "subjectAltName=${SAN%,}" -addext "basicConstraints=critical,CA:FALSE" \
    -addext "keyUsage=critical,digitalSignature,keyEncipherment" \
    -addext "extendedKeyUsage=serverAuth" 2>/dev/null
  chmod 600 "$DIR/key.pem"
  rm -f "$DIR/truststore.p12"
fi

# 2. Java trust store holding that certificate.
if [[ ! -s "$DIR/truststore.p12" ]]; then
  keytool -importcert -noprompt -alias zenrorex-local -file "$DIR/cert.pem" \
    -keystore "$DIR/truststore.p12" -storetype PKCS12 -storepass "$CLAVE_ALMACEN" >/dev/null 2>&1
fi

# 3. Hosts file for -Djdk.net.hosts.file (only these names resolve when it is in use).
{ echo "127.0.0.1 localhost"; for h in "${HOSTS[@]}"; do echo "127.0.0.1 $h"; done; } > "$DIR/hosts"

FLAGS="-Djdk.net.hosts.file=$DIR/hosts -Djavax.net.ssl.trustStore=$DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=$CLAVE_ALMACEN -Djavax.net.ssl.trustStoreType=PKCS12"
echo "$FLAGS" > "$DIR/jvm.args"

# 4. Start (unless already running) and wait until it answers.
if vivo "$DIR"; then
  echo "ya estaba en marcha (pid $(cat "$DIR/servidor.pid"))"
else
  nohup python3 -u "$AQUI/servidor.py" --dir "$DIR" >> "$DIR/servidor.log" 2>&1 &
  echo $! > "$DIR/servidor.pid"
  LISTO=""
  for _ in $(seq 100); do
    if python3 - "$DIR/cert.pem" <<'EOF' 2>/dev/null
import socket, ssl, sys
ctx = ssl.create_default_context(cafile=sys.argv[1])
with socket.create_connection(("127.0.0.1", 443), timeout=2) as s:
    with ctx.wrap_socket(s, server_hostname="servidor.example") as t:
        t.sendall(b"GET /zenrorex/api/obtener_promociones.php HTTP/1.1\r\nHost: servidor.example\r\nConnection: close\r\n\r\n")
        sys.exit(0 if t.recv(64).startswith(b"HTTP/1.1 200") else 1)
EOF
    then LISTO=1; break; fi
    vivo "$DIR" || break
    sleep 0.1
  done
  if [[ -z "$LISTO" ]]; then
    echo "el servidor no respondió; mira $DIR/servidor.log" >&2
    tail -n 20 "$DIR/servidor.log" >&2 || true
    exit 1
  fi
  echo "servidor en marcha (pid $(cat "$DIR/servidor.pid")), log en $DIR/servidor.log"
fi
echo "Flags de la JVM (también en $DIR/jvm.args):"
echo "$FLAGS"
