#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied into target/aar into the class path
# (target/classes; test-only ones into target/test-classes) and links the app's resources
# with theirs through Debian's aapt into R sources and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; X=$T/aar-x; GEN=$T/generated-sources/r
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" $T/classes $T/test-classes
RES=(); PKGS=()
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar); dest=$T/classes
  case "$aar" in $T/aar/test/*) [ -e "$T/aar/main/$name.aar" ] && continue; dest=$T/test-classes;; esac
  d=$X/$name; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$dest"; done
  [ "$dest" = "$T/classes" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 10 knows neither the short <id name=""/> form nor android:lStar (API 31)
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
    RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${RES[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$GEN" -F $T/resources.ap_ ${EXTRA:+--extra-packages "$EXTRA"}
# the API-29 framework has no lStar: give the libraries' styleable its old name too
grep -rl 'ColorStateListItem_lStar' "$GEN" | xargs -r sed -i -E \
  's#((public static (final )?int) ColorStateListItem_lStar *= *([^;]*);)#\1 \2 ColorStateListItem_android_lStar = \4;#'
mkdir -p $T/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" "$PWD/src/main/assets" \
  > $T/test-classes/com/android/tools/test_config.properties
