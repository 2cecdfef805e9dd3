#!/bin/bash
# Build step (called by Maven in generate-sources): unpacks each AAR in TARGET/aars, puts its
# classes on the class path (target/classes, or target/test-classes for Robolectric's own
# androidx.test AARs; none of them holds an R class), and has Debian's aapt make R for the app and for every library
# package, and the resources apk that Robolectric loads.
set -euo pipefail
TARGET=$1
FRAMEWORK=$2
BASE=$(cd "$(dirname "$0")" && pwd)
rm -rf "$TARGET/aar" "$TARGET/generated-sources/r"
mkdir -p "$TARGET/aar" "$TARGET/generated-sources/r" "$TARGET/classes" "$TARGET/test-classes"
RES=()
PACKAGES=
for aar in "$TARGET"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$TARGET/aar/$name"
    unzip -qo "$aar" -d "$dir"
    dest="$TARGET/classes"
    case "$name" in androidx.test*) dest="$TARGET/test-classes" ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
            unzip -qo "$jar" -d "$dest"
        fi
    done
    if [ -d "$dir/res" ]; then
        RES+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    PACKAGES="${PACKAGES:+$PACKAGES:}$package"
done
aapt package -f -m --auto-add-overlay \
    -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
    -S "$BASE/src/main/res" "${RES[@]}" -A "$BASE/src/main/assets" \
    --extra-packages "$PACKAGES" \
    -J "$TARGET/generated-sources/r" -F "$TARGET/resources.ap_"
