#!/usr/bin/env bash
# Builds the app with Maven, doing first what Maven cannot: Android libraries come as AARs, which Maven
# does not put on a class path, and the resources need Debian's aapt.
#   ./build.sh test                  build and run every test
#   ./build.sh test -Pstart [-Dfile=PATH]   start MainActivity under Robolectric (see README)
# OUT=dir puts the build output somewhere other than target/.
set -euo pipefail
cd "$(dirname "$0")"
out="$(realpath -m "${OUT:-target}")"
aar="$out/aar"
mvn -B -q -Dout="$out" dependency:copy@aar
# Each AAR's classes.jar is a system dependency in the pom; its res, assets and R.txt feed aapt.
for f in "$aar"/*.aar; do
  d="${f%.aar}"
  if [ ! -f "$d/classes.jar" ] || [ "$f" -nt "$d/classes.jar" ]; then
    rm -rf "$d"; unzip -q -o "$f" 'classes.jar' 'libs/*' 'res/*' 'assets/*' 'R.txt' 'AndroidManifest.xml' -d "$d" >/dev/null 2>&1 || true
    touch "$d/classes.jar"
  fi
done
res="$out/aar-res"
rm -rf "$res" "$out/generated-sources/r" "$out/assets"
mkdir -p "$res" "$out/generated-sources/r" "$out/assets"
dirs=()
pkgs=()
for d in "$aar"/*/; do
  n="$(basename "$d")"
  if [ -d "$d/res" ]; then cp -r "$d/res" "$res/$n"; dirs+=(-S "$res/$n"); fi
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$out/assets/"; fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"); fi
done
# aapt1 knows neither android:lStar (API 31), android:localeConfig (API 33) nor aapt2's <id name="x"/>. The styleable keeps a local
# android_lStar so that R.styleable.ColorStateListItem_android_lStar, which androidx.core reads, exists.
find "$res" -name '*.xml' -exec sed -i -E \
  -e 's/<id name="([^"]+)"[[:space:]]*\/>/<item name="\1" type="id"\/>/g' \
  -e 's/ android:lStar="[^"]*"//g' \
  -e '/<item name="android:lStar">/d' \
  -e 's/<attr name="android:lStar"[^>]*\/>/<attr name="android_lStar" format="float"\/>/g' {} +
sed '/android:localeConfig/d' src/main/AndroidManifest.xml > "$out/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors --min-sdk-version 24 --target-sdk-version 34 \
  -M "$out/AndroidManifest.xml" -S src/main/res "${dirs[@]}" -A "$out/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$out/resources.apk" -J "$out/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
exec mvn -B -Dout="$out" "$@"
