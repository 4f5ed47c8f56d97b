#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to BUILD/aars, puts their classes in BUILD/classes, and runs
# Debian's aapt once over the app's res and every AAR's res: R.java for the app and each library
# (BUILD/generated-sources/r), the resources apk and the test config Robolectric reads.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
B=$1
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$B/aar" "$B/classes" "$B/test-config/com/android/tools"

for aar in "$B"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$B/aar/$name"
    [ -f "$dir/.done" ] && continue
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$B/classes" -x 'META-INF/MANIFEST.MF' 'module-info.class'
    done
    [ -d "$dir/res" ] && python3 "$root/scripts/patch_res.py" "$dir/res"
    touch "$dir/.done"
done

# App res first: with --auto-add-overlay the first -S wins.
args=(-S "$root/src/main/res")
packages=()
for dir in "$B"/aar/*/; do
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
gen="$B/generated-sources/r"
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" -I "$FRAMEWORK" "${args[@]}" -A "$root/src/main/assets" \
    --extra-packages "$extra" -J "$gen" -F "$B/resources.ap_"
python3 "$root/scripts/patch_res.py" --r "$gen"

cat > "$B/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.belvirix.flexcilnote.edu
PROPS
