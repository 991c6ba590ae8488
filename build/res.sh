#!/usr/bin/env bash
# Stands in for Gradle's resource step: puts each AAR's classes.jar on the class path (target/classes),
# links the app's res with Capacitor's and the AARs' res through Debian's aapt (R for the library
# packages, resources.ap_ for Robolectric) and merges the app's assets with Capacitor's.
set -e
t=target cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p $t/classes $t/generated-sources/r $t/assets
res=(-S src/main/res -S $cap/res) pkgs=com.getcapacitor.android
for a in $t/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes
  if [ -d $d/res ]; then
    # This aapt knows ids only as <item type="id">.
    find $d/res -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res+=(-S $d/res)
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  fi
done
# Debian's framework-res (API 29) has no "camera" service type; the source manifest keeps it.
sed 's/"camera|location"/"location"/' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f --auto-add-overlay -M $t/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $t/assets \
  -m -J $t/generated-sources/r --extra-packages $pkgs -F $t/resources.ap_
# The app's own R is the source R.java, pinned by res/values/public.xml.
rm $t/generated-sources/r/com/britezo/app/R.java
