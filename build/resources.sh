#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars, puts their classes on the class paths and
# links their resources with the app's by aapt2 against Debian's framework-res.apk. R.java stays
# the app's R: its numbers are kept through a --stable-ids file, aapt2's copy of it is dropped and
# the library packages get their own R classes.
set -euo pipefail
B=$(cd "$(dirname "$0")/.." && pwd)
T=$B/target
FW=/usr/share/android-framework-res/framework-res.apk
PKG=ixvotec.hillsea.ofwave
mkdir -p "$T/aar" "$T/flat" "$T/classes" "$T/test-classes/com/android/tools" "$T/assets"
rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"

packages=()
libs=()
for f in "$T"/aars/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar/$n
  [ -d "$d" ] || unzip -q -o "$f" -d "$d"
  case $n in monitor-*|espresso-idling-resource-*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$out"
  done
  case $n in monitor-*|espresso-idling-resource-*) continue ;; esac
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    [ -f "$T/flat/$n.zip" ] || aapt2 compile --dir "$d/res" -o "$T/flat/$n.zip"
    libs+=(-R "$T/flat/$n.zip")
  fi
done

rm -f "$T/flat/app.zip"
aapt2 compile --dir "$B/src/main/res" -o "$T/flat/app.zip"

# ixvotec.hillsea.ofwave:layout/activity_main = 0x7f0d001f, for every entry of R.java
awk -v pkg="$PKG" '
  /public static final class [a-z]+ \{/ { type = $5 }
  /public static int [A-Za-z0-9_]+ = [0-9]+;/ {
    name = $4; id = $6; sub(/;/, "", id)
    if (type == "style") gsub(/_/, ".", name)
    printf "%s:%s/%s = 0x%08x\n", pkg, type, name, id
  }' "$B/src/main/java/ixvotec/hillsea/ofwave/R.java" > "$T/stable-ids.txt"

extra=$(printf '%s\n' "${packages[@]}" | grep -v "^$PKG\$" | sort -u | paste -sd: -)
aapt2 link -o "$T/app.ap_" --manifest "$B/src/main/AndroidManifest.xml" -I "$FW" \
  --auto-add-overlay --no-version-vectors --java "$T/generated-sources/r" \
  --extra-packages "$extra" --stable-ids "$T/stable-ids.txt" -A "$T/assets" \
  "${libs[@]}" -R "$T/flat/app.zip"
rm -f "$T/generated-sources/r/ixvotec/hillsea/ofwave/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/app.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=$PKG
PROPS
