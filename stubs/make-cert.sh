#!/bin/sh
# Stand-in for Google's Cloud endpoints: makes (if missing) its self-signed TLS certificate.
# Writes, under the directory given as $1 (default target/standin, relative to the current directory):
#   standin.p12    - PKCS12 key store (password changeit) with the key and certificate, for the servers
#   truststore.p12 - PKCS12 trust store (password changeit) holding only that certificate, for clients
# The certificate's SANs cover every host name in stubs/hosts. Running it again changes nothing.
set -eu
dir="${1:-target/standin}"
pass=changeit
alias=google-standin
mkdir -p "$dir"
if [ ! -f "$dir/standin.p12" ]; then
    rm -f "$dir/truststore.p12"
    keytool -genkeypair -noprompt -alias "$alias" -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=Google stand-in, O=Stand-in" \
        -ext "SAN=dns:localhost,dns:documentai.googleapis.com,dns:eu-documentai.googleapis.com,dns:storage.googleapis.com,dns:oauth2.googleapis.com,dns:vision.googleapis.com,ip:127.0.0.1,ip:127.0.0.2,ip:127.0.0.3" \
        -keystore "$dir/standin.p12" -storetype PKCS12 -storepass "$pass" -keypass "$pass"
fi
if [ ! -f "$dir/truststore.p12" ]; then
    keytool -exportcert -rfc -alias "$alias" -keystore "$dir/standin.p12" -storetype PKCS12 \
        -storepass "$pass" -file "$dir/standin.crt"
    keytool -importcert -noprompt -alias "$alias" -file "$dir/standin.crt" \
        -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass "$pass"
fi
