#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies put in target/aar, puts their classes
# in target/classes (on javac's and surefire's class path), runs aapt over the app's res and theirs (R for the app
# and each library package, and target/resources.ap_ that Robolectric loads), and makes the key pair that the
# stand-in server (stubs/server) serves https with, for every host that the app names.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/generated-sources/r
res=() pkgs=()
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $t/classes
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
[ -f $t/stub.jks ] || keytool -genkeypair -alias stub -keyalg RSA -dname CN=booking.example \
  -ext san=dns:booking.example,dns:shagy.example,dns:service.example,dns:api.example,dns:api.booking.example,dns:maps.googleapis.com \
  -keystore $t/stub.jks -storepass changeit -keypass changeit -validity 3650 2>/dev/null
