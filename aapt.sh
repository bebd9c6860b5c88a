#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin has copied every AAR
# dependency (transitive ones too) to <build dir>/aar. Working directory: the project folder.
#  1. unzips each AAR; its classes.jar (and libs/*.jar) go to <build dir>/classes for javac and surefire
#  2. aapt merges src/main/res and src/main/assets with every AAR's res/ and assets/ (the app's first),
#     writes R.java for the app and every AAR package into <build dir>/generated-sources/r, and the
#     resource apk <build dir>/resources.ap_ that Robolectric loads.
set -euo pipefail
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
out=${1:-$PWD/target}; gen=$out/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen" "$out/classes"
x() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }

res=() assets=() pkgs=()
if [ -d src/main/assets ]; then assets+=(-A src/main/assets); fi
for aar in "$out"/aar/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; mkdir -p "$d"; x "$aar" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then x "$j" "$out/classes"; fi
  done
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -d "$d/assets" ]; then assets+=(-A "$d/assets"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
done
rm -rf "$out/classes/META-INF"

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | grep . | paste -sd:)" \
  -J "$gen" -F "$out/resources.ap_"
