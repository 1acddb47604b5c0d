#!/bin/sh
# Turns the AARs that maven-dependency-plugin copied into target/aar into something Maven and
# Robolectric can use: classes into target/classes (on every class path), resources linked by
# aapt into target/app.ap_, and the R classes of the app and of every library compiled.
set -eu
cd "$(dirname "$0")/../.."
T=target
rm -rf $T/aar-x $T/gen && mkdir -p $T/aar-x $T/gen $T/classes
res="" pkgs=""
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
  done
  if [ -f "$d/res/values/values.xml" ]; then
    # aapt 1 knows neither <id name=".."/> nor API 31's android:lStar.
    sed -i -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item name="\1" type="id"/>|g' \
           -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' \
           "$d/res/values/values.xml"
  fi
  if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" \
  -F $T/app.ap_ -J $T/gen
javac --release 11 -nowarn -encoding UTF-8 -d $T/classes $(find $T/gen -name R.java)
