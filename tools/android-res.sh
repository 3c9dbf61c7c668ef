#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to
# target/aar-main and target/aar-test, puts their classes on the class paths, compiles
# src/main/res and the manifest with aapt into target/resources.ap_ and the AARs' R classes,
# and tells Robolectric where those are.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
rm -rf "$target/aar"
unpack() { # aar, folder, class output
  mkdir -p "$2" "$3"
  unzip -qo "$1" -d "$2"
  for jar in "$2/classes.jar" "$2"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' -d "$3"
  done
  return 0
}
res=(-S "$base/src/main/res")
pkgs=()
for f in "$target"/aar-main/*.aar; do
  d=$target/aar/main/$(basename "$f" .aar)
  unpack "$f" "$d" "$target/classes"
  # aapt v1 takes an id only as <item type="id" .../>.
  find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
for f in "$target"/aar-test/*.aar; do
  [ -e "$target/aar-main/$(basename "$f")" ] || unpack "$f" "$target/aar/test/$(basename "$f" .aar)" "$target/test-classes"
done

rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own R.java is committed under src/main/java with the same ids (res/values/public.xml).
rm "$target/generated-sources/r/dev/dalritec/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=dev.dalritec
PROPS
