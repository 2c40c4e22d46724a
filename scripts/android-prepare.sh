#!/usr/bin/env bash
# Unpacks the support-library AARs that Maven downloaded (target/aars), puts their classes on the
# class paths, and runs Debian's aapt over the app's and the AARs' resources: R classes into
# target/generated-sources/aapt, the linked resources into target/resources.ap_, and the file that
# tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t="$base/target"
unpacked="$t/aars/unpacked"
mkdir -p "$unpacked" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/aapt"

unpack() { # aar file -> its folder
    local dir="$unpacked/$(basename "$1" .aar)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && (cd "$dir" && jar xf "$1")
    fi
    echo "$dir"
}

res_args=()
packages=()
for aar in "$t"/aars/main/*.aar; do
    dir=$(unpack "$aar")
    [ -f "$dir/classes.jar" ] && (cd "$t/classes" && jar xf "$dir/classes.jar")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for aar in "$t"/aars/test/*.aar; do
    [ -f "$t/aars/main/$(basename "$aar")" ] && continue
    dir=$(unpack "$aar")
    [ -f "$dir/classes.jar" ] && (cd "$t/test-classes" && jar xf "$dir/classes.jar")
done
rm -rf "$t/classes/META-INF" "$t/test-classes/META-INF"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J "$t/generated-sources/aapt" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.renrilin.ticktokofflinemusic
PROPS
