#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# to target/aar, puts their classes in target/aar-classes, and links the app's resources with the
# AARs' resources through Debian's aapt into target/resources.ap_ and R.java sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-unpacked" "$T/aar-classes" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/aar-classes" "$T/generated-sources/r"
packages=(com.mirafen.commonModule com.mirafen.runningModule com.mirafen.privacyModule)
res_args=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-unpacked/$name"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$OLDPWD/$aar")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$T/aar-classes" && jar xf "$OLDPWD/$jar")
  done
  case "$name" in support-*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 rejects redefined android: attrs with a format, and bare <id> tags
    find "$dir/res" -name '*.xml' -path '*values*' -exec perl -0pi -e \
      's/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g; s/<attr format="[^"]*"\s+(name="android:)/<attr $1/g; s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
rm -rf "$T/aar-classes/META-INF"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/resources.ap_"
