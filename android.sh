#!/usr/bin/env bash
# Called by Maven (generate-sources): takes the classes and resources out of the AARs that Maven
# copied to target/aar, compiles all resources with Debian's aapt into R.java and the resource APK,
# merges the assets, and writes the test_config.properties that tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
CAP=$PWD/node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-res" "$T/generated-sources/r" "$T/assets"
mkdir -p "$T/aar-res" "$T/generated-sources/r" "$T/classes" "$T/assets" "$T/test-classes/com/android/tools"

resdirs=(-S "$PWD/src/main/res" -S "$CAP/res")
packages=(com.getcapacitor.android)
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  out=$T/aar-res/$name
  mkdir -p "$out"
  unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$out" 2>/dev/null || true
  for jar in "$out"/classes.jar "$out"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)
  if [ -d "$out/res" ]; then
    # aapt 1 knows neither <id name=".."/> nor the API-31 attribute android:lStar.
    find "$out/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e '/android:lStar/d' -e 's/ android:lStar="[^"]*"//g' {} +
    resdirs+=(-S "$out/res")
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done

cp -r "$CAP/assets/." "$T/assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resdirs[@]}" \
  -I "$FRAMEWORK" -A "$T/assets" -J "$T/generated-sources/r" -F "$T/res.apk" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/res.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=com.ellavik.app
PROPS
