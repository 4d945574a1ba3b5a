#!/usr/bin/env bash
# Build step that Maven cannot do on its own (pom.xml runs it in generate-sources):
# unpacks the classes of the AARs that Maven copied to target/aars onto the class path,
# runs Debian's aapt for R (the app's and every library's) and the compiled resources that
# Robolectric loads, and builds the native library with gcc.
# Usage: prepare.sh <target dir> <java home>
set -euo pipefail
target=$1
javahome=$2
root=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar

rm -rf "$work"
mkdir -p "$work" "$target/classes" "$target/generated-sources/r" "$target/native" \
    "$target/test-classes/com/android/tools"

res=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$work/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    # aapt stops on a missing -S folder, and only libraries with resources get an R.
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

# Robolectric finds the compiled resources through this file on the test class path.
echo "android_resource_apk=$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"

gcc -shared -fPIC -O2 -I"$javahome/include" -I"$javahome/include/linux" \
    -o "$target/native/libreversetethering.so" "$root"/src/main/jni/*.c
