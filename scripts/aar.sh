#!/bin/bash
# Puts the AARs that Maven copied into target/aar (main) and target/aar-test (tests) on the
# class path, and has aapt build R for the app and for every AAR package, plus the resource
# table Robolectric loads (target/resources.ap_). Run by Maven in generate-sources.
set -e
FRAMEWORK="$1"
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/test-classes $T/generated-sources/r
RES_ARGS=()
PACKAGES=()
unpack() { # aar file, classes dir
  local name dir
  name=$(basename "$1" .aar)
  dir=$T/aar-x/$name
  unzip -q -o "$1" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true; fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES_ARGS+=(-S "$dir/res"); fi
  if [ -f "$dir/AndroidManifest.xml" ]; then
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
}
for f in $T/aar/*.aar; do [ -e "$f" ] && unpack "$f" $T/classes; done
for f in $T/aar-test/*.aar; do # test-only AARs: those not already in target/aar
  [ -e "$f" ] && [ ! -e "$T/aar/$(basename "$f")" ] && unpack "$f" $T/test-classes
done
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  "${RES_ARGS[@]}" -I "$FRAMEWORK" -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$EXTRA"
