#!/usr/bin/env bash
# Android's part of the build that Maven has no plugin for: the AARs' classes go onto the class
# path, aapt makes R (for the app and each library package) and the resource package, and
# Robolectric is told where they are (com/android/tools/test_config.properties).
set -euo pipefail
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

res_args=(); packages=()
for file in $T/aars/*.aar $T/test-aars/*.aar; do
    [ -f "$file" ] || continue
    aar=${file%.aar}
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    case "$aar" in $T/test-aars/*) out=$T/test-classes;; *) out=$T/classes;; esac
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$out"
    case "$aar" in $T/test-aars/*) continue;; esac
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        # Debian's aapt knows ids only as <item type="id">
        find "$aar/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done

# Framework resources to link against: a zip of android-all's manifest and resource table
(cd $T/framework && rm -f ../framework-res.zip && zip -q ../framework-res.zip AndroidManifest.xml resources.arsc)

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -0 wav \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I $T/framework-res.zip -J $T/generated-sources/r --extra-packages "$extra" \
    -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.zaltefen.SolAndroid
PROPS
