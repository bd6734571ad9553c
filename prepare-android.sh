#!/bin/sh
# Run by Maven (exec-maven-plugin, phase generate-sources, cwd = project dir) right after
# dependency:copy-dependencies has copied every AAR dependency to target/aars/.
# Its one argument is the build directory (default: target).
# 1. unpacks each AAR to target/aar/<name>/ and merges its classes.jar (+ libs/*.jar) into target/classes
# 2. runs aapt once: R.java for the app package and every library package -> target/generated-sources/r,
#    and the binary resource apk -> target/resources.ap_
# 3. writes Robolectric's com/android/tools/test_config.properties into target/test-classes
set -eu
T=${1:-$PWD/target}
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $FW ]; then
  echo "prepare-android.sh: run 'apt-get install aapt android-framework-res'" >&2; exit 1
fi
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES="-S src/main/res" PKGS=""
for aar in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  mkdir -p "$d"; (cd "$d" && jar xf "$aar")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$T/classes" && jar xf "$j"); fi
  done
  if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES -I $FW \
  --extra-packages "${PKGS#:}" -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.brivonor.chat
PROPS
