#!/usr/bin/env bash
# Android resources without the SDK: Debian's aapt (v1) against Debian's API-29 framework-res.apk.
# In:  $T/classpath-test.txt (written by dependency:build-classpath); every entry X.jar with a sibling X.aar is an AAR.
# Out: $T/generated-sources/r/**/R.java (app + every library package that has an R.txt),
#      target/android/resources.ap_ (binary resources for Robolectric), $T/test-config/com/android/tools/test_config.properties
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-$PWD/target}
FW=/usr/share/android-framework-res/framework-res.apk
OUT=$T/android
rm -rf "$OUT" $T/generated-sources/r; mkdir -p "$OUT/libs" $T/generated-sources/r $T/test-config/com/android/tools
S_ARGS=(-S src/main/res); PKGS=()
for j in $(tr ':' '\n' < $T/classpath-test.txt); do
  aar="${j%.jar}.aar"; [ -f "$aar" ] || continue
  d="$OUT/libs/$(basename "${j%.jar}")"; mkdir -p "$d"
  unzip -q -o "$aar" 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || true
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -s "$d/R.txt" ] && PKGS+=("$pkg")
  [ -d "$d/res" ] && S_ARGS+=(-S "$d/res")
done
# API 29 framework-res lacks attributes newer AARs name (android:lStar, API 31): drop those references.
grep -rlE 'android:(lStar)' "$OUT/libs" 2>/dev/null | while read -r f; do
  sed -i -E '/<attr name="android:lStar"[^>]*\/>/d; s/ android:lStar="[^"]*"//g' "$f"
done
# aapt2-only syntax in AAR values: <id name="x"/> -> <item type="id" name="x"/>
grep -rl '<id name=' "$OUT/libs" 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx 'kr.co.selraria.order' | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${S_ARGS[@]}" -I "$FW" \
  -J $T/generated-sources/r -F "$OUT/resources.ap_" \
  --extra-packages "$EXTRA" --min-sdk-version 24 --target-sdk-version 35
cat > $T/test-config/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=kr.co.selraria.order
P
echo "aapt: $(( ${#S_ARGS[@]} / 2 )) res dirs, $(echo "$EXTRA" | tr ':' '\n' | wc -l) library R packages"
