#!/usr/bin/env bash
# Starts every stand-in (IPTV service on port 25461, https hosts on 443) in the foreground: compiles
# stubs/src/standin into target/stubs/classes, makes the certificate with certs.sh, then runs standin.StandIn until
# stopped.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/stubs/classes
javac --release 17 -d target/stubs/classes $(find stubs/src/standin -name '*.java')
bash stubs/certs.sh
exec java -cp target/stubs/classes standin.StandIn "$@"
