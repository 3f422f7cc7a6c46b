# Unpacks the AARs into target/classes and makes R for the app, its common part and each library.
set -e
cd target && rm -rf aar && mkdir -p aar classes generated-sources/r
res=() pkgs=com.zenrimex.cloud.juphooncommon
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes; done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" --extra-packages "$pkgs" \
  -J generated-sources/r -F resources.ap_
