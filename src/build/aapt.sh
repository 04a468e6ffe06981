#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied (target/aar, target/aar-test), puts their classes on
# the class paths, and runs aapt over the app's and the libraries' resources to write the R classes.
set -e
mkdir -p target/classes target/aar-classes-test target/generated-sources/r
unpack() { # $1: folder of AARs, $2: where their classes go
  for f in "$1"/*.aar; do
    [ -f "$f" ] || continue
    d=target/aar-x/$(basename "$f" .aar)
    mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2"; fi
  done
}
unpack target/aar target/classes
unpack target/aar-test target/aar-classes-test
res=""
pkgs=""
for f in target/aar/*.aar; do
  d=target/aar-x/$(basename "$f" .aar)
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
assets=""
if [ -d src/main/assets ]; then assets="-A src/main/assets"; fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res $assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_ --extra-packages "$(echo "$pkgs" | cut -c2-)"
