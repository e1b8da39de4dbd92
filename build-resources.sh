#!/usr/bin/env bash
# Unpacks the support-library aars copied by maven-dependency-plugin (their classes go to
# target/classes), then runs Debian's aapt over the app's and the aars' resources to make R
# and the binary resources Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
out=target
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/res" "$out/aar-unpacked"
res_args=()
packages=()
for aar in "$out"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aar-unpacked/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "../../../$aar")
        if [ -f "$dir/classes.jar" ]; then
            (cd "$out/classes" && jar xf "../../$dir/classes.jar")
        fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}"):me.zhanghai.android.materialprogressbar
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" --auto-add-overlay \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" -F "$out/res/resources.ap_"
