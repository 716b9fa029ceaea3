#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml): unpacks the androidx AARs and jars that the dependency
# plugin copied onto the class paths, builds the resource table with Debian's aapt and the
# libraries' R classes, and tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")"
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/test-classes/com/android/tools $t/aar
res=()
pkgs=()
for f in $t/androidx/main/* $t/androidx/test/*; do
  out=$t/classes
  [[ $f == $t/androidx/test/* ]] && out=$t/test-classes
  name=$(basename "$f")
  if [[ $f == *.jar ]]; then
    unzip -qo "$f" -d $out -x META-INF/MANIFEST.MF
    continue
  fi
  d=$t/aar/${name%.aar}
  if [ ! -d "$d" ]; then
    unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out -x META-INF/MANIFEST.MF
    # aapt v1 reads neither the <id name="x"/> shorthand nor API 31's android:lStar.
    if [ -d "$d/res/values" ]; then
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g; /<attr name="android:lStar"\/>/d' "$d"/res/values*/*.xml
    fi
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

rm -rf $t/r-java $t/generated-sources/r
mkdir -p $t/r-java $t/generated-sources/r
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $framework -F $t/resources.ap_ -J $t/r-java --extra-packages "$extra"
# The app's own R.java is committed with fixed ids (res/values/public.xml pins them); the
# libraries' R classes are compiled from here.
rm $t/r-java/com/obvetro/aioproxy/R.java
cp -r $t/r-java/. $t/generated-sources/r/

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.obvetro.aioproxy
EOF
