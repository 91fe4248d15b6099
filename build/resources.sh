#!/usr/bin/env bash
# Compiles src/main/res together with the libraries' res/ (left under target/aars by
# build/aars.sh) with Debian's aapt: R.java for the app and every library package, the resource
# table that Robolectric reads, and the test_config.properties that points Robolectric at them.
set -euo pipefail
cd "$(dirname "$0")/.."
target=${1:-target}
aars="$target/aars"
[ -d "$aars" ] || { echo "run build/aars.sh first" >&2; exit 1; }
# aapt rejects <id name=".."/>, and its framework (Android 10) lacks android:lStar.
find "$aars" -path '*/res/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e '/<attr name="android:lStar"\/>/d' -e 's# android:lStar="[^"]*"##g'
args=() pkgs=()
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  pkg=$(grep -oE 'package="[^"]+"' "$dir/AndroidManifest.xml" | cut -d'"' -f2 || true)
  [ -n "$pkg" ] && [ -d "$dir/res" ] && pkgs+=("$pkg")
done
mkdir -p "$target/generated-sources/r" "$target/test-config/com/android/tools" "$target/assets"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
abs=$(cd "$target" && pwd)
cat > "$target/test-config/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$abs/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$abs/assets
android_custom_package=ru.obrizo.collector
EOF
