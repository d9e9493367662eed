#!/usr/bin/env bash
# Called by Maven in generate-sources: unpacks the AARs that it copied into target/aar (the app's)
# and target/test-aar (the tests'), puts their classes on the class path, then makes R and the
# resource apk with one run of Debian's aapt, so that their ids agree.
set -eu
cd "$(dirname "$0")/target"

for kind in aar test-aar; do
    out=classes
    [ "$kind" = test-aar ] && out=test-classes
    mkdir -p "$out"
    for a in "$kind"/*.aar; do
        [ -f "$a" ] || continue
        d=unpacked/$kind/$(basename "$a" .aar)
        rm -rf "$d" && mkdir -p "$d"
        unzip -qo "$a" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -qo "$j" -d "$out"
        done
    done
    rm -f "$out/META-INF/MANIFEST.MF"
done

# A library's res goes before the res of the libraries it depends on.
res=() packages=()
for d in unpacked/aar/material-* unpacked/aar/navigation-* unpacked/aar/appcompat-* unpacked/aar/*; do
    [ -d "$d/res" ] || continue
    case " ${res[*]} " in *" -S $d/res "*) continue ;; esac
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done

mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
    --custom-package osga.util.ProvaOral --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F resources.ap_
