#!/usr/bin/env bash
# Run by the build: unzips the AARs in target/aar, puts their classes in target/classes, and has
# Debian's aapt write the R classes and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-x && mkdir -p aar-x classes generated-sources/r classes/com/android/tools
res=() pkgs=()
for aar in aar/*.aar; do
	d=aar-x/$(basename "$aar" .aar)
	unzip -qo "$aar" -d "$d"
	[ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -x 'META-INF/*' -d classes
	[ ! -d "$d/res" ] || res+=(-S "$d/res")
	pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
	--extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/resources.ap_" \
	"$(dirname "$PWD")/src/main/AndroidManifest.xml" > classes/com/android/tools/test_config.properties
