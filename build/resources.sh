#!/usr/bin/env bash
# Links the app's and the support libraries' resources with aapt: R.java for each package, and
# target/resources.ap_ for Robolectric; puts the libraries' classes beside the app's classes.
set -e
t=target
mkdir -p $t/classes $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
for a in $t/aars/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -o -q "../$(basename "$a")")
  # An AAR may hold an empty classes.jar (support-v4 only gathers others): unzip then exits 11.
  [ -f "$d/classes.jar" ] && (cd $t/classes && { unzip -o -q "../../$d/classes.jar" -x 'META-INF/*' || [ $? -eq 11 ]; })
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
mkdir -p $t/test-classes
for a in $t/test-aars/*.aar; do
  [ -f "$a" ] && (cd $t/test-classes && unzip -o -q "../../$a" classes.jar && unzip -o -q classes.jar -x 'META-INF/*' && rm classes.jar)
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
