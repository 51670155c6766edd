#!/usr/bin/env bash
# Unpacks every AAR that Maven copied to target/aar, puts its classes into target/classes, and links the app's
# resources with those of the AARs through Debian's aapt, which writes every R class and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
out=target/aar-unpacked
rm -rf "$out"
mkdir -p "$out" target/classes target/generated-sources/r target/test-classes/com/android/tools
res_args=()
packages=()
for aar in target/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/$name"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$root/$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd target/classes && jar xf "$root/$dir/classes.jar" && rm -rf META-INF)
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
# JieCaoVideoPlayer 5.7 was built against the old support library. As Android's Jetifier does for an AndroidX app,
# point its references to AppCompatActivity, ActionBar and ContextThemeWrapper at AndroidX's classes (the names have
# the same length, so a byte rewrite keeps the class files' constant pools intact).
find target/classes/fm/jiecao -name '*.class' -exec perl -0777 -pi -e 's#android/support/v7/(app|view)/#androidx/appcompat/$1/#g' {} +
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --no-crunch --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J target/generated-sources/r -F target/resources.ap_
{
    echo "android_resource_apk=$root/target/resources.ap_"
    echo "android_merged_manifest=$root/src/main/AndroidManifest.xml"
    echo "android_custom_package=com.ls2021.androidqushuiyin"
    if [ -d src/main/assets ]; then echo "android_merged_assets=$root/src/main/assets"; fi
} > target/test-classes/com/android/tools/test_config.properties
