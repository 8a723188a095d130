#!/bin/sh
# Build step (run by Maven at generate-sources): unpacks the AARs that Maven copied into target/aars
# and target/test-aars, puts their classes on the class paths, makes R for the app and every library
# package with Debian's aapt, and tells Robolectric where the manifest and resources APK are.
set -e
cd "$(dirname "$0")/.."
t=target

# unpack DIR CLASSES [UNZIP-EXCLUDES...]
unpack() {
    dir=$1 classes=$2
    shift 2
    mkdir -p "$classes"
    for aar in "$dir"/*/*.aar; do
        [ -f "$aar" ] || continue
        d=${aar%.aar}
        rm -rf "$d"
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x "$@"
        done
        # aapt 1 knows neither <id name=".."/> nor a format on a styleable's android: attribute.
        for xml in "$d"/res/values*/*.xml; do
            [ -f "$xml" ] && sed -i -E \
                -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
                -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
                -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' "$xml"
        done
    done
    return 0
}
unpack $t/aars $t/classes 'META-INF/MANIFEST.MF'
# Maven copies every AAR for the test scope: keep only those that the main code has not.
for dir in $t/test-aars/*; do
    [ -e "$t/aars/${dir##*/}" ] && rm -rf "$dir"
done
unpack $t/test-aars $t/test-classes 'META-INF/*.kotlin_module'

packages=$(cat $t/aars/*/*/AndroidManifest.xml | grep -o ' package="[^"]*"' | cut -d'"' -f2 | sort -u | paste -sd: -)
libres=
for res in $t/aars/*/*/res; do
    [ -d "$res" ] && libres="$libres -S $res"
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res $libres --extra-packages "$packages" \
    -J $t/generated-sources/r -F $t/resources.ap_

# Robolectric's binary resource mode reads this file from the test class path.
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.ralnerel.hybrid
EOF
