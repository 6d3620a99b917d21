#!/bin/bash
# Stand-in for the macOS PKCS#11 token (smart card, USB token): a SoftHSM2 token
# holding the key and certificate (with its chain) of a PKCS#12 file.
#
# usage: stubs/softhsm-token.sh <dir> <p12> <p12-password> <pin>
#   writes <dir>/softhsm2.conf with its token folder <dir>/tokens (made anew), initializes
#   a token labelled BTSigner (user PIN and SO PIN <pin>), imports the PKCS#12's key entry
#   through SunPKCS11 (keytool -importkeystore), and prints, for eval:
#     export SOFTHSM2_CONF=<dir>/softhsm2.conf
#     export BTSIGNER_PKCS11_LIBRARY=<libsofthsm2.so>   (for -Dbtsigner.pkcs11.library=...)
# Needs softhsm2 and a JDK's keytool. The library can be given with SOFTHSM2_LIB.
set -e

if [ $# -ne 4 ]; then
    echo "usage: $0 <dir> <p12> <p12-password> <pin>" >&2
    exit 2
fi
mkdir -p "$1"
dir=$(cd "$1" && pwd)
p12=$(cd "$(dirname "$2")" && pwd)/$(basename "$2")
p12pass=$3
pin=$4

lib=${SOFTHSM2_LIB:-}
if [ -z "$lib" ]; then
    for candidate in /usr/lib/softhsm/libsofthsm2.so /usr/lib/*-linux-gnu/softhsm/libsofthsm2.so \
            /usr/local/lib/softhsm/libsofthsm2.so /opt/homebrew/lib/softhsm/libsofthsm2.so; do
        if [ -e "$candidate" ]; then
            lib=$candidate
            break
        fi
    done
fi
if [ -z "$lib" ] || [ ! -e "$lib" ]; then
    echo "libsofthsm2.so not found: install softhsm2 or set SOFTHSM2_LIB" >&2
    exit 1
fi

rm -rf "$dir/tokens"
mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir/tokens" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF="$dir/softhsm2.conf"

# "The token has been initialized and is reassigned to slot <id>"
init=$(softhsm2-util --init-token --free --label BTSigner --so-pin "$pin" --pin "$pin")
echo "$init" >&2
slot=$(echo "$init" | sed -n 's/.*reassigned to slot \([0-9]*\).*/\1/p')
if [ -z "$slot" ]; then
    echo "no slot number in the output of softhsm2-util" >&2
    exit 1
fi

printf 'name = BTSignerImport\nlibrary = %s\nslot = %s\n' "$lib" "$slot" > "$dir/import-pkcs11.cfg"
keytool -importkeystore -noprompt \
    -srckeystore "$p12" -srcstoretype PKCS12 -srcstorepass "$p12pass" \
    -destkeystore NONE -deststoretype PKCS11 -deststorepass "$pin" \
    -addprovider SunPKCS11 -providerArg "$dir/import-pkcs11.cfg" >&2
rm -f "$dir/import-pkcs11.cfg"

echo "export SOFTHSM2_CONF=$dir/softhsm2.conf"
echo "export BTSIGNER_PKCS11_LIBRARY=$lib"
