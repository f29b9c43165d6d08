#!/usr/bin/env bash
# Android build step, run by pom.xml before compiling: unpacks the AARs' classes into the class
# output (Maven puts no AAR on a class path) and, with Debian's aapt, makes the R classes and the
# resource apk (app, Capacitor and library resources and assets) that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/assets $t/generated-sources/r
mkdir -p $t/aar $t/assets $t/generated-sources/r $t/classes $t/test-classes/com/android/tools

# unpack AARS_DIR CLASS_DIR: each AAR's classes.jar and libs/*.jar go into CLASS_DIR.
unpack() {
  for a in "$1"/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    unzip -q -o "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
    done
  done
}
unpack $t/aars $t/classes
unpack $t/test-aars $t/test-classes

res=() pkgs=com.getcapacitor.android
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  # androidx.viewpager's R is kept in the sources; aapt 0.2 knows no android:lStar and no <id> tag.
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && [ "$pkg" != androidx.viewpager ]; then
    find "$d/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|' {} +
    res+=(-S "$d/res")
    pkgs=$pkgs:$pkg
  fi
done

cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
  --extra-packages "$pkgs" -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -A $t/assets -F $t/resources.apk

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=meme.wallet.app
PROPS
