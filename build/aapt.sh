#!/usr/bin/env bash
# Runs at Maven's initialize phase, after the AARs are copied into target/aar:
# unpacks each, puts their classes.jar files into target/classes (support library) and
# target/test-classes (test AARs), where the compile and test class paths find them,
# makes R.java and the resource apk with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
aar=$base/target/aar
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf target/generated-sources/r
mkdir -p target/classes target/generated-sources/r target/test-classes/com/android/tools
res_args=()
packages=()
for file in "$aar"/*.aar; do
  dir=${file%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && unzip -qo "$file")
  [ -f "$dir/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  case "$pkg" in
    android.support.*|android.arch.*) out=$base/target/classes
      [ -d "$dir/res" ] && { res_args+=(-S "$dir/res"); packages+=("$pkg"); } ;;
    *) out=$base/target/test-classes ;;
  esac
  [ -f "$dir/classes.jar" ] && (cd "$out" && unzip -qo "$dir/classes.jar")
done
extra=$(IFS=:; echo "${packages[*]}")
[ -d src/main/assets ] && res_args+=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -J target/generated-sources/r --extra-packages "$extra" \
  -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$base/target/resources.ap_
android_merged_assets=$base/src/main/assets
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.mivorio.dev137436.app249763
PROPS
