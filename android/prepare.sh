#!/usr/bin/env bash
# Maven puts no AAR on a class path. This unpacks the AARs that the dependency plugin copied
# (target/aars/main, target/aars/test): their classes go to target/classes (test-only ones to
# target/test-classes), their res/ go to Debian's aapt, which makes R for the app and each library
# package, and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/unpacked $T/classes $T/test-classes $T/generated-sources/r
res=()
pkgs=()
unpack() {
    local dir=$1 classes=$2 aar d
    for aar in "$dir"/*.aar; do
        [ -e "$aar" ] || continue
        d=$T/unpacked/$(basename "$aar" .aar)
        if [ -d "$d" ]; then
            [ "$dir" = $T/aars/main ] || continue
        else
            mkdir -p "$d"
            unzip -qo "$aar" -d "$d"
            for jar in "$d"/classes.jar "$d"/libs/*.jar; do
                if [ -e "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
            done
        fi
        if [ "$dir" = $T/aars/main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
            res+=(-S "$d/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        fi
    done
}
unpack $T/aars/main $T/classes
unpack $T/aars/test $T/test-classes
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"
