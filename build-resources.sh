#!/usr/bin/env bash
# Compiles the app's resources and those of its AARs with Debian's aapt: R classes into
# target/generated-sources/r, the resource package into target/app.ap_ (read by Robolectric).
set -euo pipefail
cd "$(dirname "$0")"
libs=target/aar-libs
rm -rf "$libs"
mkdir -p "$libs" target/classes target/generated-sources/r
res=()
packages=()
for aar in target/aars/*.aar; do
    dir=$libs/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d target/classes
    fi
    if [ -d "$dir/res" ]; then
        # aapt2's shorthand for ids, which aapt refuses
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/app.ap_
