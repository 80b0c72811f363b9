#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied into target/aars (or target/test-aars with "test")
# onto the class path, then links the app's and the libraries' resources with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
if [ "${1:-}" = test ]; then
  mkdir -p "$target/test-classes"
  for aar in "$target"/test-aars/*.aar; do
    [ -e "$aar" ] || continue
    unzip -qo "$aar" classes.jar -d "$target/test-aar-tmp" 2>/dev/null || continue
    unzip -qo "$target/test-aar-tmp/classes.jar" -d "$target/test-classes"
    rm -rf "$target/test-aar-tmp"
  done
  exit 0
fi
unpacked="$target/aar-unpacked"
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$unpacked/$name"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -e "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Debian's aapt (aapt1) reads neither <id name=…/> nor the android:lStar attribute (API 31).
    { grep -rlE '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name=("[^"]*")[[:space:]]*/>#<item type="id" name=\1/>#g'
    { grep -rl 'android:lStar' "$dir/res" || true; } | xargs -r sed -i '/android:lStar/d'
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ "$pkg" != androidx.recyclerview ]; then packages+=("$pkg"); fi
  fi
done
custom=androidx.media3.ui
extra=$(printf '%s\n' "${packages[@]}" | grep -vx "$custom" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res_args[@]}" \
  -J "$target/generated-sources/r" \
  --custom-package "$custom" ${extra:+--extra-packages "$extra"} \
  -F "$target/resources.ap_"
