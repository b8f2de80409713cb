#!/usr/bin/env bash
# Puts the Android libraries (.aar) on the build: their classes into the class folder, their
# resources and assets with the app's into one resource apk, and an R class for each of them.
# Arguments: aar folder, class folder, R source folder, resource apk.
set -euo pipefail
aars=$1 classes=$2 rdir=$3 apk=$4
work=$(dirname "$aars")/aar-unpacked
rm -rf "$work" "$rdir" && mkdir -p "$work/assets" "$classes" "$rdir"
res=() packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$work/$name"
    for jar in "$work/$name"/classes.jar "$work/$name"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ -d "$work/$name/res" ]; then
        find "$work/$name/res" -name '*.xml' -path '*/values*' \
            -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$work/$name/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/$name/AndroidManifest.xml" | head -n 1)")
    fi
    [ -d "$work/$name/assets" ] && cp -r "$work/$name/assets/." "$work/assets/"
done
base=$(cd "$(dirname "$0")/.." && pwd)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res[@]}" -A "$work/assets" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$rdir" -F "$apk"
