#!/usr/bin/env bash
# Fetches the AndroidX AARs with Ivy, unpacks them into target/classes and links their resources with aapt.
# Called by Maven at generate-sources with the local Maven repository as $1.
set -e
cd "$(dirname "$0")"
t=target; mkdir -p $t
java -jar "$1/org/apache/ivy/ivy/2.5.2/ivy-2.5.2.jar" -ivy ivy.xml -confs default \
    -retrieve "$t/lib/[organisation]-[artifact]-[revision].[ext]" > $t/ivy.log
mkdir -p $t/classes $t/aar $t/gen $t/test-classes/com/android/tools
res=() pkgs=()
for jar in $t/lib/*.jar; do unzip -qo "$jar" -d $t/classes; done
for aar in $t/lib/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
    [ -f "$d/res/values/values.xml" ] && sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
        -e '/android:lStar/d' "$d/res/values/values.xml"
    [ -d "$d/res" ] && res+=(-S "$d/res") && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
rm -rf $t/classes/module-info.class $t/classes/META-INF/versions
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/resources.ap_
rm -r $t/gen/uk
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
    "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
