#!/usr/bin/env bash
# Build step run by Maven: unpacks the AARs that Maven copied to target/aar, puts their classes on
# the class path (target/classes), and has Debian's aapt compile the manifest, the app's res and
# assets with those of the libraries and Capacitor into target/resources.ap_, writing the R classes
# of the library packages. The app's own R.java is hand-written, so aapt's R for it is not used.
set -euo pipefail
target=$1 capacitor=$2
cd "$(dirname "$0")"
res=(-S src/main/res) packages=(com.getcapacitor.android)
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || true
  done
  if [ -d "$dir/res" ]; then
    # framework-res.apk is API 29: drop res for API 30+; aapt1 reads ids only as <item type="id">
    rm -rf "$dir"/res/*-v3[0-9]
    sed -i '/<attr name="android:lStar"\/>/d' "$dir"/res/values/values.xml 2>/dev/null || true
    find "$dir/res" -path '*/values*' -name '*.xml' -print0 |
      xargs -0 -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    res+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
# AARs that only the tests use (Robolectric's) go on the test class path
for aar in "$target"/test-aar/*.aar; do
  [ -f "$target/aar/${aar##*/}" ] || unzip -q -o -p "$aar" classes.jar > "$target/test.jar"
  [ -s "$target/test.jar" ] && unzip -q -o "$target/test.jar" -d "$target/test-classes" -x 'META-INF/*' 2>/dev/null || true
  rm -f "$target/test.jar"
done
mkdir -p "$target/generated-sources/r" "$target/assets"
cp -r src/main/assets/. "$capacitor/assets/." "$target/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" -S "$capacitor/res" -A "$target/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]:1}")"
# android:lStar (API 31) isn't in framework-res.apk: its index falls back to the library's own lStar
find "$target/generated-sources/r" -name R.java -print0 | xargs -0 sed -i -E \
  's/(public static (final )?int ColorStateListItem_lStar = ([0-9]+);)/\1 public static int ColorStateListItem_android_lStar = \3;/'
# Tells Robolectric where the compiled app is
mkdir -p "$target/test-classes/com/android/tools"
printf '%s\n' "android_resource_apk=$target/resources.ap_" "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" \
  "android_merged_assets=$target/assets" > "$target/test-classes/com/android/tools/test_config.properties"
