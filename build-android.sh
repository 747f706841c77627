#!/usr/bin/env bash
# Called by Maven (antrun, generate-sources): Maven puts no AAR on a class path, so this unpacks
# the AARs that copy-dependencies left in target/aar/{main,test} into the class folders, makes R
# and the resources apk with aapt, and points Robolectric at that apk and at the manifest, whose
# receivers it registers.
# Arguments: target folder, main class folder, test class folder.
set -e
t=$1
unpack() {
  for a in "$t"/aar/$1/*.aar; do
    d=$t/aar/x/$(basename "$a" .aar)
    mkdir -p "$d" "$2"
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2" -x 'META-INF/*'; fi
    done
  done
}
unpack main "$2"
unpack test "$3"
mkdir -p "$t"/generated-sources/r "$3"/com/android/tools
aapt package -f -m --auto-add-overlay --extra-packages android.support.v7.appcompat \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$t"/aar/x/appcompat-v7-25.3.1/res \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t"/generated-sources/r -F "$t"/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > "$3"/com/android/tools/test_config.properties
