#!/usr/bin/env bash
# Puts the classes of each AAR on the class path and links the app's resources with Debian's aapt:
# it writes R for the app and each library package, and the resource apk that Robolectric reads.
# Called by the pom (generate-sources) as: android-res.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1 framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
unpacked=$target/aar
mkdir -p "$unpacked" "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r"

packages=com.wang.avi:app.sdk
res_args=()
unpack() { # aar file, folder for its classes
  local aar=$1 out=$2 dir=$unpacked/$(basename "$1" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    # aapt 1 reads no bare <id> tag in values
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null || true
    # ServiceLoader lists (ACRA finds its http sender and dialog so): each library's lines are added
    for svc in $([ -f "$jar" ] && unzip -Z1 "$jar" 'META-INF/services/*' 2>/dev/null | grep -v '/$'); do
      mkdir -p "$out/META-INF/services" && unzip -p "$jar" "$svc" >> "$out/$svc"
    done
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
}
rm -rf "$target/classes/META-INF/services" "$target/test-aar-classes/META-INF/services"
for aar in "$target"/aars/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars-test/*.aar; do [ -f "$aar" ] && unpack "$aar" "$target/test-aar-classes"; done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/app.ap_"
