#!/usr/bin/env bash
# Called by the pom after the AARs are copied into <target>/aar-files: each is unpacked, one aapt run makes R.java for
# the app and for every AAR's package, each AAR's classes go beside the app's classes, and
# Robolectric is told where the linked resources are (test_config.properties).
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
gen="$target/generated-sources/r"
mkdir -p "$gen" "$target/aars" "$target/classes" "$target/assets" "$target/test-classes/com/android/tools"
res=(-S "$base/src/main/res")
pkgs=()
for file in "$target"/aar-files/*.aar; do
  aar="$target/aars/$(basename "$file" .aar)"
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  pkg=$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2 || true)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
done
rm -rf "$target/classes/META-INF"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=com.cyvorio.mobileserver
PROPS
