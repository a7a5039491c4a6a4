#!/usr/bin/env bash
# Run by Maven at generate-sources: puts the classes of the AARs that
# dependency:copy-dependencies left in target/aars on the class path, then has aapt build the
# app's R and the resources .ap_ that Robolectric loads.
set -euo pipefail
base=$1
target=$2
unpacked=$target/aars/unpacked

unpack() { # $1: main or test, $2: folder their classes go to
    mkdir -p "$2"
    for aar in "$target/aars/$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$unpacked/$1/$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$2"
        done
    done
    rm -f "$2/META-INF/MANIFEST.MF"
}

unpack main "$target/classes"
unpack test "$target/test-classes"

res=()
for dir in "$unpacked"/main/*/res; do
    [ -d "$dir" ] && res+=(-S "$dir")
done
mkdir -p "$target/generated-sources/r" "$target/assets"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    -S "$base/src/main/res" "${res[@]}" \
    --extra-packages androidx.appcompat:com.pkmmte.view:androidx.coordinatorlayout
