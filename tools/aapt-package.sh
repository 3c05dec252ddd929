#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied to $1/aar-files, puts their classes into
# $1/classes, and has Debian's aapt make R (for the app and each AAR package with res) and the
# resources apk that Robolectric loads.
set -e
target=$1
cd "$target/.."
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r"
res="-S src/main/res"
pkgs=""
for f in "$target"/aar-files/*.aar; do
    n=$(basename "$f" .aar)
    mkdir -p "$target/aar/$n"
    unzip -qo "$f" -d "$target/aar/$n"
    [ -f "$target/aar/$n/classes.jar" ] && unzip -qo "$target/aar/$n/classes.jar" -d "$target/classes" -x 'META-INF/*'
    for j in "$target/aar/$n"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$target/classes" -x 'META-INF/*'; done
    if [ -d "$target/aar/$n/res" ] && [ -n "$(ls "$target/aar/$n/res")" ]; then
        res="$res -S $target/aar/$n/res"
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$target/aar/$n/AndroidManifest.xml" | head -1)
        pkgs="$pkgs${pkgs:+:}$p"
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" -M src/main/AndroidManifest.xml $res \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" -F "$target/resources.ap_"
# The checked-in com/garlerex/Manifest.java is that class; aapt writes another from the manifest.
rm -f "$target/generated-sources/r/com/garlerex/Manifest.java"
