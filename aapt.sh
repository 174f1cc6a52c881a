#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes into target/classes,
# packs src/main/res with their res into target/resources.ap_, writes the R classes
# and builds the engine stand-in (stubs/native) as target/native/libtalrifen17.so.
set -e
T=$PWD/target; RES=(-S src/main/res); PK=(); ASSETS=()
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools $T/native
for f in $T/aar/*.aar; do
  d=$T/aar/$(basename $f .aar); mkdir -p $d; (cd $d && jar xf $f)
  (cd $T/classes && jar xf $d/classes.jar)
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  PK+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
done
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml "${RES[@]}" "${ASSETS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ --extra-packages $(IFS=:; echo "${PK[*]}")
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.obtalor.ers.pentaone
P
JH=$(dirname $(dirname $(readlink -f $(which javac))))
if ls stubs/native/*.c >/dev/null 2>&1; then
  gcc -shared -fPIC -I$JH/include -I$JH/include/linux stubs/native/*.c -o $T/native/libtalrifen17.so
fi
