#!/usr/bin/env bash
# Run by Maven (generate-sources) after maven-dependency-plugin has copied the AndroidX AARs into
# target/aar/main and target/aar/test. Their classes go into target/classes and target/test-classes,
# where the compilers and Robolectric find them; their resources and the app's are compiled by
# Debian's aapt into target/app.apk, which Robolectric reads through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/target"
framework=/usr/share/android-framework-res/framework-res.apk
res=(-S ../src/main/res)
packages=()
for scope in main test; do
  classes=classes
  [ $scope = test ] && classes=test-classes
  mkdir -p $classes
  for aar in aar/$scope/*.aar; do
    unpacked=aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$unpacked" && mkdir -p "$unpacked"
    unzip -q "$aar" -d "$unpacked"
    for jar in "$unpacked"/classes.jar "$unpacked"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $classes
    done
    [ $scope = main ] && [ -s "$unpacked/R.txt" ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/AndroidManifest.xml")")
    if [ -d "$unpacked/res" ]; then
      # aapt v1 reads neither aapt2's <id name=".."/> nor the API 31 attribute android:lStar.
      find "$unpacked/res" -path '*/values*/*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
      res+=(-S "$unpacked/res")
    fi
  done
done
# android:dataExtractionRules (API 31) is unknown to aapt, which links against API 29.
sed 's/ android:dataExtractionRules="[^"]*"//' ../src/main/AndroidManifest.xml > AndroidManifest.xml
rm -rf r && mkdir r
# The libraries' R classes; dev.galletia.R is src/main/java/dev/galletia/R.java, its ids pinned by
# res/values/public.xml.
aapt package -f -m --auto-add-overlay --non-constant-id -M AndroidManifest.xml -I $framework \
  "${res[@]}" -F app.apk -J r --custom-package "${packages[0]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]:1}")"
javac -nowarn -d classes $(find r -name R.java)
mkdir -p test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/app.apk" "$PWD/../src/main/AndroidManifest.xml" \
  > test-classes/com/android/tools/test_config.properties
