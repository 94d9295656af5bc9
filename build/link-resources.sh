#!/usr/bin/env bash
# Links the app's res/ with every unpacked AAR's res/ into one resource APK (Debian's aapt),
# generates R for com.norsaza.portal and each AAR's package, puts the AARs' classes in
# target/classes, and tells Robolectric where the manifest and resource APK are.
# Usage: link-resources.sh TARGET_DIR ANDROID_JAR
set -euo pipefail
target=$1
android_jar=$2
base=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/r
config=$target/test-classes/com/android/tools
mkdir -p "$gen" "$target/classes" "$config"

res_args=()
packages=()
for file in "$target"/aar/*.aar; do
    aar=${file%.aar}
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes" -x 'META-INF/*'
    if [ -d "$aar/res" ]; then
        # aapt v1 takes <item type="id"> where newer tools wrote <id>
        find "$aar/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$aar/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$gen" --custom-package com.norsaza.portal \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    --auto-add-overlay --extra-packages "$extra" -I "$android_jar" -F "$target/resources.ap_"

cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
PROPS
