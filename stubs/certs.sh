#!/usr/bin/env bash
# Stands in for the https hosts' real certificates: makes, if absent, target/stubs/keystore.jks (one self-made
# certificate whose SAN lists each https host name) and target/stubs/truststore.jks holding that certificate,
# password changeit. STANDIN_DIR may name another folder.
set -euo pipefail
cd "$(dirname "$0")/.."
dir="${STANDIN_DIR:-target/stubs}"
mkdir -p "$dir"
if [ ! -f "$dir/keystore.jks" ] || [ ! -f "$dir/truststore.jks" ]; then
  rm -f "$dir/keystore.jks" "$dir/truststore.jks" "$dir/standin.cer"
  keytool -genkeypair -noprompt -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=Stand-in outside servers" \
    -ext "SAN=dns:config.example,dns:tvlink.example,dns:sync.example,dns:releases.example,dns:downloads.example,dns:localhost,ip:127.0.0.1" \
    -keystore "$dir/keystore.jks" -storetype JKS -storepass changeit -keypass changeit 2>/dev/null
  keytool -exportcert -rfc -alias standin -keystore "$dir/keystore.jks" -storepass changeit -file "$dir/standin.cer" 2>/dev/null
  keytool -importcert -noprompt -alias standin -file "$dir/standin.cer" \
    -keystore "$dir/truststore.jks" -storetype JKS -storepass changeit 2>/dev/null
  echo "certs.sh: made $dir/keystore.jks and $dir/truststore.jks (certificate also in $dir/standin.cer)"
fi
