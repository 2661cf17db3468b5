#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (their classes onto the class path), then has aapt make R for
# the app and the AARs and the resource table that Robolectric reads.
# Usage: prepare-android.sh AAR_DIR TARGET_DIR FRAMEWORK_RES_APK
set -eu
aars=$1 target=$2 framework=$3
base=$(cd "$(dirname "$0")/../.." && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=()
for f in "$aars"/main/*.aar "$aars"/test/*.aar; do
    [ -f "$f" ] || continue
    scope=$(basename "$(dirname "$f")")
    d="$aars/unpacked/$scope/$(basename "$f" .aar)"
    out="$target/classes"
    [ "$scope" = test ] && out="$target/test-classes"
    mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*'
    done
    [ "$scope" = main ] && [ -d "$d/res" ] && res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" \
    -I "$framework" \
    --extra-packages android.support.v7.appcompat:android.support.coordinatorlayout:android.support.v7.preference:android.support.v7.recyclerview:android.support.compat \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.ixvomex.dalexapps\n' \
    "$target/resources.ap_" "$base/src/main/AndroidManifest.xml" \
    > "$target/test-classes/com/android/tools/test_config.properties"
