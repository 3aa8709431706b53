#!/usr/bin/env bash
# Android steps Maven has no plugin for: unpack the AARs onto the class paths, make R and the resource
# apk with Debian's aapt, write Robolectric's test config, and make the run settings that point the
# backend's host names at the stand-in in stubs/backend (hosts file, certificate, trust store).
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() {  # unpack AARs of $1 and put their classes into $2
    for aar in "$target/aars/$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aar/$(basename "$aar" .aar)"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$2"
        done
        # aapt v1 takes no <id name=…/> in res/values
        [ -d "$dir/res/values" ] && sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' "$dir"/res/values/*.xml
    done
    return 0
}
unpack main "$target/classes"
unpack test "$target/test-classes"

res_args=(-S "$root/src/main/res")
packages=()
for dir in "$target"/aar/*/; do
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
    -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.brivirex.covidmy
EOF

standin="$target/standin"
if [ ! -e "$standin/trust.p12" ]; then
    mkdir -p "$standin"
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
        -ext SAN=dns:app.covidmy.com,dns:backend.example,dns:maps.googleapis.com,dns:localhost \
        -keystore "$standin/standin.p12" -storetype PKCS12 -storepass changeit 2>/dev/null
    keytool -exportcert -alias standin -keystore "$standin/standin.p12" -storepass changeit -file "$standin/standin.crt" 2>/dev/null
    keytool -importcert -noprompt -alias standin -file "$standin/standin.crt" \
        -keystore "$standin/trust.p12" -storetype PKCS12 -storepass changeit 2>/dev/null
fi
printf '127.0.0.1 %s\n' localhost app.covidmy.com backend.example maps.googleapis.com "$(hostname)" > "$standin/hosts"
