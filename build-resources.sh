#!/usr/bin/env bash
# Unpacks the support-library AARs and the viewpagerindicator apklib that maven-dependency-plugin copied
# into target/aar, puts their classes into target/classes, and makes R and target/resources.ap_ with aapt.
set -euo pipefail
cd "$(dirname "$0")"
aar=target/aar
mkdir -p target/classes target/generated-sources/r
res=(-S src/main/res)
packages=()
for f in "$aar"/*.aar; do
  name=$(basename "$f" .aar)
  rm -rf "$aar/$name" && mkdir -p "$aar/$name"
  unzip -qo "$f" -d "$aar/$name"
  for jar in "$aar/$name"/classes.jar "$aar/$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
  done
  if [ -d "$aar/$name/res" ] && [ -n "$(ls -A "$aar/$name/res")" ]; then
    res+=(-S "$aar/$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/$name/AndroidManifest.xml" | head -1)")
  fi
done
# Of the apklib only CirclePageIndicator is used; its other sources don't compile against today's SDK.
rm -rf "$aar/library" && unzip -qo "$aar/library.apklib" -d "$aar/library" 'res/*' \
  src/com/viewpagerindicator/CirclePageIndicator.java src/com/viewpagerindicator/PageIndicator.java
res+=(-S "$aar/library/res")
packages+=(com.viewpagerindicator)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --extra-packages "$extra" -F target/resources.ap_
