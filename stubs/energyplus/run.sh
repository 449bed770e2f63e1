#!/usr/bin/env bash
# Runs the example against the stand-in for the EnergyPlus weather site: makes the stand-in's key pair at first
# start, starts the stand-in, runs heed.epw.InstallWeatherData on the URL and directory given, and stops the
# stand-in again. The site's name reaches this machine through the hosts file beside this script.
# Usage, from a checkout built with mvn -B verify: bash stubs/energyplus/run.sh <url> <directory>
set -euo pipefail
cd "$(dirname "$0")/../.."
here=stubs/energyplus
store=$here/keystore.p12
password=changeit
if [ ! -f "$store" ]; then
  keytool -genkeypair -keyalg RSA -alias site -dname CN=energyplus.net -ext SAN=dns:energyplus.net \
    -validity 3650 -storetype PKCS12 -keystore "$store" -storepass "$password" >/dev/null 2>&1
fi
java -Djavax.net.ssl.keyStore="$store" -Djavax.net.ssl.keyStorePassword="$password" "$here/EnergyPlusSite.java" &
server=$!
trap 'kill "$server"; wait "$server" || true' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; do
  kill -0 "$server" 2>/dev/null || exit 1
  sleep 0.2
done
java -Djdk.net.hosts.file="$here/hosts" -Djavax.net.ssl.trustStore="$store" \
  -Djavax.net.ssl.trustStorePassword="$password" -cp target/classes heed.epw.InstallWeatherData "$@"
