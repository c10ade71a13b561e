#!/bin/sh
# Does an Android build's resource step for one app module (run by its pom in generate-sources):
# unpacks the AAR dependencies, puts their classes on the class path and compiles the app's,
# the library's and the AARs' resources with aapt into R classes and target/resources.ap_.
# Usage: sh ../android-resources.sh TARGET_DIR FRAMEWORK_RES_APK   (from the module's folder)
set -e
T=$1
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
RES=''
PKGS=com.selderen.emitlibrary
for f in "$T"/aar/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  mkdir -p "$d"; (cd "$d" && jar xf "$f")
  if [ -f "$d/classes.jar" ]; then (cd "$T/classes" && jar xf "$d/classes.jar"); fi
  if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
  PKGS=$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
done
for f in "$T"/aar-test/*.aar; do
  [ -f "$f" ] || continue
  d=$T/aar-test/$(basename "$f" .aar)
  mkdir -p "$d"; (cd "$d" && jar xf "$f")
  if [ -f "$d/classes.jar" ]; then (cd "$T/test-classes" && jar xf "$d/classes.jar"); fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$PKGS" -M src/main/AndroidManifest.xml \
  -S src/main/res -S ../emitlibrary/src/main/res $RES -I "$2" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
