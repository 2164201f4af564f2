#!/usr/bin/env bash
# Run by Maven: unpacks the AARs and runs aapt for the APK and R classes.
set -e
[ -d node_modules ] || npm ci
cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p target/ex target/gen target/test-classes/com/android/tools
res=(-S src/main/res -S $cap/res) pkgs=
for aar in target/aar/*.aar; do
  d=target/ex/$(basename $aar .aar) to=target/classes
  [[ $aar =~ /(monitor|espresso) ]] && to=target/test-classes
  unzip -qo $aar -d $d && unzip -qo $d/classes.jar -d $to
  sed -i 's/<id name=/<item type="id" name=/' $d/res/values/values.xml 2>/dev/null || true
  [ -d $d/res ] && res+=(-S $d/res)
  pkgs+=${pkgs:+:}$(grep -o 'package="[^"]*' $d/AndroidManifest.xml | cut -d'"' -f2)
done
aapt package -f --auto-add-overlay --non-constant-id -m -M src/main/AndroidManifest.xml "${res[@]}" \
  -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk -F target/app.apk \
  -J target/gen --custom-package com.getcapacitor.android --extra-packages $pkgs
cat > target/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/app.apk
android_custom_package=studio.synenex.putemdo
P
