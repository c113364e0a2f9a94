#!/usr/bin/env bash
# Debian packages the build needs: aapt and the framework resources it links against,
# LAME for the MP3 encoder's JNI glue, openssl for the replacement server's certificate.
set -euo pipefail
NECESARIOS="aapt android-framework-res libmp3lame-dev lame openssl unzip"
FALTAN=$(for p in $NECESARIOS; do dpkg -s "$p" >/dev/null 2>&1 || echo "$p"; done)
if [ -n "$FALTAN" ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $FALTAN >/dev/null
fi
