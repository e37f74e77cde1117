#!/usr/bin/env bash
# Run by Maven before compiling: makes R and the resource apk with Debian's aapt, unpacks the
# classes of the AAR dependencies (copied to target/aars) into target/classes, and writes the
# test_config.properties through which Robolectric finds the manifest and resources.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
mkdir -p "$t/generated-sources/r" "$t/classes/com/android/tools"
aapt package -f -m -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages com.ralvitec.android.playparkid -F "$t/resources.ap_"
if [ ! -f "$t/aars.unpacked" ]; then
    for aar in "$t"/aars/*.aar; do
        rm -rf "$t/aar" && mkdir -p "$t/aar"
        unzip -qo "$aar" 'classes.jar' 'libs/*.jar' -d "$t/aar" 2>/dev/null || [ $? -eq 11 ]
        for jar in "$t"/aar/classes.jar "$t"/aar/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d "$t/classes" 2>/dev/null || [ $? -eq 11 ]; fi
        done
    done
    rm -rf "$t/aar" && touch "$t/aars.unpacked"
fi
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.selterix.rappelz.cbt
PROPS
