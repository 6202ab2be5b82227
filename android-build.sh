#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the classes of the AARs that copy-dependencies put in
# target/aars onto the class path (test-scope AARs into target/test-classes), then runs aapt once:
# R for com.dalrinex and for every support library, and the resource APK that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
main=src/main
res=(-S "$main/res")
packages=()
for aar in target/aars/*/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    out=target/classes
    [[ $aar == target/aars/test/* ]] && out=target/test-classes
    mkdir -p "$out"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    [ "$out" = target/classes ] || continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p target/generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk \
    -M "$main/AndroidManifest.xml" "${res[@]}" -A "$main/assets" \
    -J target/generated-sources/r --extra-packages "$extra" \
    -F target/niki-registration.apk
