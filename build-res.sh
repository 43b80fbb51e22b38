#!/usr/bin/env bash
# Unpacks the support-library AARs onto the class path and runs aapt to make R and the resource table.
set -euo pipefail
cd "$(dirname "$0")"
T="${1:-target}"
mkdir -p "$T" && T=$(cd "$T" && pwd)
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res_args=() pkgs=()
for aar in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || true
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$T"/aar-test/*.aar; do
  unzip -p "$aar" classes.jar > "$T/aar-x/test.jar" && unzip -qo "$T/aar-x/test.jar" -d "$T/test-classes" -x 'META-INF/*' 2>/dev/null || true
done
extra=$(IFS=:; echo "${pkgs[*]}"):app.core
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res_args[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.nortetec.hebdate
PROPS
