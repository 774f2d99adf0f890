#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes into target/classes and makes
# R and the binary resource table with Debian's aapt; Robolectric finds the table through
# test_config.properties. Run by Maven in generate-sources.
set -e
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res="-S src/main/res"
pkgs=
for a in $t/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -x 'META-INF/*' -d $t/classes; fi
  done
  if [ -d "$d/res" ]; then
    # support-compat's resources are androidx core's under the old package: its R comes from core's
    case "$d" in */support-compat-*) ;; *) res="$res -S $d/res" ;; esac
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -I "$1" \
  -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "${pkgs#:}"
printf 'android_resource_apk=%s/%s/resources.ap_\nandroid_merged_manifest=%s/src/main/AndroidManifest.xml\nandroid_custom_package=com.elvalio.itelmobiledialer\n' \
  "$PWD" $t "$PWD" > $t/test-classes/com/android/tools/test_config.properties
