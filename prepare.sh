#!/usr/bin/env bash
# Run by Maven: fetches Capacitor and its libraries, packs the resources.
set -e
mkdir -p target/{lib,aar,classes,gen}; cd target
[ -d package ] || { npm pack @capacitor/android@7.6.10; tar xzf capacitor-android-7.6.10.tgz; }
while read a; do
  ls lib | grep -q "^$(cut -d: -f2 <<<$a)-[0-9]" || mvn -q dependency:copy -Dartifact=$a -DoutputDirectory=lib
done <<END
androidx.test:monitor:1.8.0:aar
androidx.appcompat:appcompat:1.7.0:aar
androidx.appcompat:appcompat-resources:1.7.0:aar
androidx.core:core:1.15.0:aar
androidx.activity:activity:1.9.2:aar
androidx.fragment:fragment:1.8.4:aar
androidx.coordinatorlayout:coordinatorlayout:1.2.0:aar
androidx.webkit:webkit:1.12.1:aar
org.apache.cordova:framework:10.1.1:aar
androidx.lifecycle:lifecycle-runtime:2.6.1:aar
androidx.lifecycle:lifecycle-viewmodel:2.6.1:aar
androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.1:aar
androidx.savedstate:savedstate:1.2.1:aar
androidx.arch.core:core-runtime:2.2.0:aar
androidx.vectordrawable:vectordrawable:1.1.0:aar
androidx.drawerlayout:drawerlayout:1.0.0:aar
androidx.emoji2:emoji2:1.3.0:aar
androidx.emoji2:emoji2-views-helper:1.3.0:aar
androidx.annotation:annotation-jvm:1.8.1
androidx.lifecycle:lifecycle-common:2.6.1
androidx.arch.core:core-common:2.2.0
androidx.collection:collection-jvm:1.4.2
END
for f in lib/*.jar; do unzip -qo $f -d classes; done
S= P=com.getcapacitor.android
for f in lib/*.aar; do
  d=aar/$(basename $f .aar); unzip -qo $f -d $d; unzip -qo $d/classes.jar -d classes
  [ -d $d/res ] && S="$S -S $d/res"
  P=$P:$(grep -o 'package="[^"]*' $d/AndroidManifest.xml | cut -c10-)
done
# aapt 1 lacks <id name=…/> and android:lStar.
sed -i 's/<id name=/<item type="id" name=/; s/"android:lStar"/"android_lStar" format="float"/' aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
 -S ../src/main/res -S package/capacitor/src/main/res $S --extra-packages $P -J gen \
 -A ../src/main/assets -A package/capacitor/src/main/assets -F app.apk
rm gen/com/dorvovik/offline/R.java
