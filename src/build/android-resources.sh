#!/usr/bin/env bash
# Maven puts no AAR on a class path and has no aapt step: this unpacks the AARs that
# maven-dependency-plugin copied, puts their classes.jar on the class paths, and runs Debian's aapt
# to make R (app and library packages) and the resource apk that Robolectric reads.
# Arguments: project dir, build dir, framework-res.apk.
set -euo pipefail
base=$1; target=$2; framework=$3
rm -rf "$target/aars/unpacked"
unpack() { # $1: folder of AARs, $2: folder that receives their classes
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$1" != "$target/aars/test" ] || [ ! -e "$target/aars/main/$(basename "$aar")" ] || continue
    dir="$target/aars/unpacked/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*'; fi
  done
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"

res_args=(-S "$base/src/main/res")
packages=()
for dir in "$target"/aars/unpacked/*; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")

mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$base/src/main/assets" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"
echo "android_resource_apk=$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
