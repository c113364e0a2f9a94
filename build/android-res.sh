#!/usr/bin/env bash
# Called by maven-antrun-plugin in generate-sources, after the AARs are unpacked in target/aar/*/.
#   $1 = ${project.build.directory}   $2 = framework-res.apk (Debian android-framework-res, API 29)
# 1. aapt (Debian's aapt1): R.java for the app and every library package, resource APK
# 2. Robolectric's build-system properties: com/android/tools/test_config.properties
set -euo pipefail
OUT=$(realpath "$1"); FW=$2
APP_PKG=com.zenrorex.app
MANIFEST=src/main/AndroidManifest.xml
GEN=$OUT/generated-sources/aapt
APK=$OUT/android/resources.ap_
PROPS_DIR=$OUT/generated-test-resources/robolectric/com/android/tools

ANDROID_ALL=$(ls "${MAVEN_REPO:-$HOME/.m2/repository}"/org/robolectric/android-all/*/android-all-*.jar | tail -1)
LIBS=()
PKGS=()
for d in "$OUT"/aar/*/; do
  [ -d "$d/res" ] && LIBS+=("$d")
  # R class for every library that has resources (R.txt non-empty): its classes.jar refers to it
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && PKGS+=("$p")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)
python3 build/fixres.py "$OUT/aars-res" "$FW" "$ANDROID_ALL" "${LIBS[@]}"
EXT_APK=$OUT/aars-res/android-ext.apk
aapt package -f -x -M "$OUT/aars-res/android-ext/AndroidManifest.xml" \
  -S "$OUT/aars-res/android-ext/res" -I "$FW" -F "$EXT_APK"

# In aapt1 the first -S wins: the app first, then the libraries.
S_ARGS=(-S src/main/res)
for d in "${LIBS[@]}"; do S_ARGS+=(-S "$OUT/aars-res/res/$(basename "$d")"); done
S_ARGS+=(-S "$OUT/aars-res/res/zz-ids")

rm -rf "$GEN" "$OUT/android"; mkdir -p "$GEN" "$OUT/android"
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  --min-sdk-version 24 --target-sdk-version 34 -0 arsc \
  -M "$MANIFEST" -I "$FW" -I "$EXT_APK" "${S_ARGS[@]}" \
  --extra-packages "$EXTRA" \
  -J "$GEN" --output-text-symbols "$OUT/android" -F "$APK" 2>"$OUT/aapt.log" \
  || { grep -v 'ResourceType\|Package not found\|no default translation' "$OUT/aapt.log" >&2; exit 1; }
# Library R classes go to a source root that only javac sees: kotlinc needs only the app's R.
LIBGEN=$OUT/generated-sources/aapt-libs
rm -rf "$LIBGEN"; mkdir -p "$LIBGEN"
APP_DIR=${APP_PKG//.//}
(cd "$GEN" && find . -name R.java ! -path "./$APP_DIR/R.java") | while read -r r; do
  mkdir -p "$LIBGEN/$(dirname "$r")"
  perl -0pe 's{/\*.*?\*/}{}gs; s{\n\s*\n}{\n}g' "$GEN/$r" > "$LIBGEN/$r"; rm "$GEN/$r"
done

mkdir -p "$PROPS_DIR"
cat > "$PROPS_DIR/test_config.properties" <<PROPS
android_merged_manifest=$(realpath "$MANIFEST")
android_resource_apk=$APK
android_custom_package=$APP_PKG
PROPS
echo "android-res: $(printf '%s\n' "${PKGS[@]}" | sort -u | wc -l) R packages, ${#LIBS[@]} library res dirs -> $APK"
