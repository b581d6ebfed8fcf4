#!/usr/bin/env bash
# Android resources for the Maven build (generate-sources), run from the project's folder:
# unpacks the AARs in target/aar-files, puts their classes in target/classes, runs aapt over
# src/main/res and the AARs' res (R.java for the app and each library, target/resources.ap_)
# and writes the test_config.properties that Robolectric reads.
set -euo pipefail
T=$PWD/target
pkg() { tr '\n' ' ' < "$1" | grep -o ' package="[^"]*"' | head -1 | cut -d'"' -f2; }
rm -rf "$T/aars" "$T/generated-sources/aapt"
mkdir -p "$T/aars" "$T/generated-sources/aapt" "$T/classes" "$T/tmp" "$T/test-classes/com/android/tools"
res=(-S src/main/res) pkgs=()
for aar in "$T"/aar-files/*.aar; do
  d=$T/aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x META-INF/MANIFEST.MF
  if [ -d "$d/res" ]; then
    # aapt 1 does not know the <id name="x"/> shorthand
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ ! -f "$d/R.txt" ] || [ -s "$d/R.txt" ]; then pkgs+=("$(pkg "$d/AndroidManifest.xml")"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/aapt" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_resource_apk=$T/resources.ap_
android_custom_package=$(pkg src/main/AndroidManifest.xml)
PROPS
