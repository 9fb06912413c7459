#!/usr/bin/env bash
# Unpacks the AARs, puts their classes on the class path (target/classes) and runs Debian's aapt:
# R.java for the app and for each library that reads its own resources, and the resource APK that
# Robolectric loads. The android.support libraries (compiled against only) bring no resources.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
mkdir -p $out/classes $out/generated-sources/r
res=() packages=()
for aar in $out/aar/*.aar; do
  dir=${aar%.aar}/
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out/classes
  for jar in "$dir"libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out/classes; done
  package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  case $package in android.support*|android.arch*) continue ;; esac
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); packages+=("$package"); fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J $out/generated-sources/r -F $out/resources.ap_
