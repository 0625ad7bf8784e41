#!/usr/bin/env bash
# Does what Android's Gradle plugin would, run before Maven (see README): fetches each library of
# android-deps.txt alone and puts their classes into one jar, links all resources with aapt2 (R.java
# keeps its ids), writes Robolectric's test config, and makes the weather stand-in's certificate.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/android fw=/usr/share/android-framework-res/framework-res.apk
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $out && mkdir -p $out/aar $out/classes $out/res $out/gen $out/shim/res/values target/test-classes/com/android/tools

{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>l</groupId><artifactId>l</artifactId><version>1</version><dependencies>'
  while IFS=: read g a v t; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type>"
    echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
  done < tools/android-deps.txt
  echo '</dependencies></project>'; } > $out/libs.xml
mvn -q -B -f $out/libs.xml dependency:copy-dependencies -DoutputDirectory=lib

pkgs=
for f in $out/lib/*.jar; do unzip -qo $f -d $out/classes; done
for f in $out/lib/*.aar; do
  d=$out/aar/$(basename $f .aar)
  unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -e $j ] || unzip -qo $j -d $out/classes; done
  [ ! -d $d/res ] || aapt2 compile --dir $d/res -o $out/res/$(basename $d).zip
  [ ! -s $d/R.txt ] || pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
rm -rf $out/classes/module-info.class $out/classes/META-INF/versions
(cd $out/classes && jar cfM ../android-libs.jar .)

# androidx.core names android:attr/lStar (API 31), which Debian's framework-res (API 29) lacks.
echo '<manifest package="android"/>' > $out/shim/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $out/shim/res/values/attrs.xml
aapt2 compile --dir $out/shim/res -o $out/shim.zip
aapt2 link -I $fw --manifest $out/shim/AndroidManifest.xml $out/shim.zip -o $out/shim.apk

# R.java stays the app's R: its ids become stable ids (style names take '.' for '_').
awk '/ class [a-z]+ /{t=$5} / int /{split($4,a,/[=;]/); if (t=="style") gsub(/_/,".",a[1]);
  printf "com.garmevan.weather:%s/%s = 0x%x\n", t, a[1], a[2]}' src/main/java/com/garmevan/weather/R.java > $out/ids.txt
aapt2 compile --dir $cap/res -o $out/res/capacitor.zip
aapt2 compile --dir src/main/res -o $out/app.zip
aapt2 link -I $fw -I $out/shim.apk --manifest src/main/AndroidManifest.xml --auto-add-overlay $out/res/*.zip \
  -R $out/app.zip --stable-ids $out/ids.txt -A $cap/assets -A src/main/assets --java $out/gen \
  --custom-package com.getcapacitor.android --extra-packages ${pkgs#:} -o $out/res.apk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.garmevan.weather\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$out/res.apk" > target/test-classes/com/android/tools/test_config.properties

# The weather stand-in (stubs/) serves HTTPS as api.open-meteo.com; the tests' JVM trusts it and resolves
# that host to this machine through these two files.
keytool -genkeypair -keyalg RSA -alias stand-in -dname CN=api.open-meteo.com -ext SAN=dns:api.open-meteo.com \
  -keystore $out/stand-in.p12 -storepass changeit 2>/dev/null
keytool -exportcert -alias stand-in -keystore $out/stand-in.p12 -storepass changeit -file $out/stand-in.crt
keytool -importcert -noprompt -alias stand-in -file $out/stand-in.crt -keystore $out/trust.p12 -storepass changeit
echo '127.0.0.1 api.open-meteo.com' > $out/hosts
