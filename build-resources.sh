#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes, res patched for
# Debian's aapt v1), compiles the resources into target/app.apk for Robolectric and writes the
# libraries' R classes into target/gen. The committed R classes are the ones compiled.
set -e
T=target
rm -rf $T/aar $T/gen && mkdir -p $T/aar $T/gen $T/classes $T/test-classes/com/android/tools
res=() packages=()
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes -x 'META-INF/MANIFEST.MF'
  done
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml") $d/R.txt")
done

aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F $T/app.apk -J $T/gen --output-text-symbols $T/gen
rm -rf $T/gen/com

# One R class per library package, holding the entries of its R.txt with the ids aapt gave.
for entry in "${packages[@]}"; do
  package=${entry% *}
  [ "$package" = com.google.android.play.corecommon ] && continue
  mkdir -p "$T/gen/${package//.//}"
  sort -s -k2,2 "${entry#* }" | awk -v package="$package" '
    NR == FNR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); value[$2 " " $3] = v; next }
    FNR == 1 { print "package " package ";\npublic final class R {" }
    ($2 " " $3) in value {
      if ($2 != type) { if (type != "") print "}"; type = $2; print "public static final class " type " {" }
      print "public static " $1 " " $3 " = " value[$2 " " $3] ";"
      if ($3 == "ColorStateListItem_lStar") print "public static int ColorStateListItem_android_lStar = " value[$2 " " $3] ";"
    }
    END { if (type != "") print "}"; print "}" }' $T/gen/R.txt - > "$T/gen/${package//.//}/R.java"
done

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_resource_apk=$PWD/$T/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.ixlanex.immobilier
PROPERTIES
