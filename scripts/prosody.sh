#!/usr/bin/env bash
# Starts the XMPP server for the tests and the start: Debian's Prosody on 127.0.0.1:5222, host
# localhost, encryption required with a self-signed certificate made here. Accounts: the van's
# womo@localhost (password womo) and the owner's besitzer@localhost (password besitzer).
# The JVM trusts the certificate through .xmpp/truststore.jks (password smartwomo, see pom.xml).
set -euo pipefail
dir="$(cd "$(dirname "$0")/.." && pwd)/.xmpp"
cfg="$dir/prosody.cfg.lua"
if ! command -v prosodyctl >/dev/null; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq prosody >/dev/null
fi
# one Prosody at a time: an earlier one, of this checkout or another, would hold port 5222
pkill -f 'bin/prosody' && sleep 1 || true
rm -rf "$dir" && mkdir -p "$dir/data" "$dir/certs"
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
    -addext subjectAltName=DNS:localhost -keyout "$dir/localhost.key" -out "$dir/localhost.crt" 2>/dev/null
keytool -importcert -noprompt -alias localhost -file "$dir/localhost.crt" \
    -keystore "$dir/truststore.jks" -storepass smartwomo >/dev/null 2>&1
cat > "$cfg" <<CFG
run_as_root = true
pidfile = "$dir/prosody.pid"
data_path = "$dir/data"
log = "$dir/prosody.log"
interfaces = { "127.0.0.1" }
modules_enabled = { "roster"; "saslauth"; "tls"; "disco"; "ping"; "posix" }
modules_disabled = { "s2s" }
authentication = "internal_hashed"
c2s_require_encryption = true
ssl = { certificate = "$dir/localhost.crt"; key = "$dir/localhost.key" }
VirtualHost "localhost"
CFG
prosodyctl --config "$cfg" register womo localhost womo
prosodyctl --config "$cfg" register besitzer localhost besitzer
prosodyctl --config "$cfg" start >/dev/null 2>&1
for _ in $(seq 50); do
    (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0
    sleep 0.2
done
echo "Prosody did not start, see $dir/prosody.log" >&2
exit 1
