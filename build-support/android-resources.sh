#!/usr/bin/env bash
# Build step run by Maven in `initialize` (see pom.xml):
#  - unpacks each AAR's classes.jar (and libs/*.jar) into target/classes, the test AARs into
#    target/test-classes;
#  - compiles the app's manifest and resources with the AARs' resources, using Debian's aapt,
#    into target/resources.ap_ and writes the library R classes into generated-sources/aapt
#    (the app's own R.java stays the committed one);
#  - writes Robolectric's test_config.properties.
set -euo pipefail
basedir=$1
target=$2
framework=$3

gen=$target/generated-sources/aapt
work=$target/aar-unpacked
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen" "$work"

unpack() { # unpack <aar dir> <classes dir>
    local aar name
    for aar in "$1"/*/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        rm -rf "${work:?}/$name"
        unzip -q -o "$aar" -d "$work/$name"
        for jar in "$work/$name/classes.jar" "$work/$name"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$2"
        done
        echo "$name"
    done
}

unpack "$target/aars" "$target/classes" > "$work/names.txt"
unpack "$target/test-aars" "$target/test-classes" > /dev/null

# aapt 10 reads neither `<id name=…/>` nor the API 31 attribute android:lStar.
res_args=()
packages=()
while read -r name; do
    res=$work/$name/res
    [ -d "$res" ] || continue
    find "$res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#android:lStar#lStar#g' {} +
    res_args+=(-S "$res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/$name/AndroidManifest.xml" | head -n1)
    [ -s "$work/$name/R.txt" ] && [ -n "$pkg" ] && packages+=("$pkg")
done < "$work/names.txt"

# aapt 10 knows the framework up to API 29: the API 31 attributes dataExtractionRules and
# usesPermissionFlags are left out of the copy it compiles (Robolectric reads the manifest itself).
sed -e '/android:dataExtractionRules/d' -e 's/android:usesPermissionFlags="[^"]*"//' \
    "$basedir/src/main/AndroidManifest.xml" > "$work/AndroidManifest.xml"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M "$work/AndroidManifest.xml" \
    -S "$basedir/src/main/res" "${res_args[@]}" \
    -I "$framework" \
    -F "$target/resources.ap_" \
    -J "$gen" \
    --extra-packages "$extra"
# The committed R.java is the app's R class.
rm -f "$gen/com/jalromex/eegdream/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$basedir/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.jalromex.eegdream
EOF
