#!/bin/sh
# Run by Maven (generate-sources) from the project's root. Unpacks the AARs that Maven copied to
# target/aar, puts their classes on the class path (target/classes), and builds one resource APK
# with Debian's aapt from the app's res/, Capacitor's and each AAR's, with the R classes of the
# library packages. Robolectric reads the APK through com/android/tools/test_config.properties.
set -e
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
RES=""
for aar in $T/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d $T/classes; fi
  if [ -d "$dir/res" ]; then
    # aapt 1 rejects <id name="x"/> and knows no android:lStar (API 31).
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/"android:lStar"/d' {} +
    RES="$RES -S $dir/res"
  fi
done

mkdir -p $T/generated-sources/r $T/assets $T/test-classes/com/android/tools
cp -r src/main/assets/. $CAP/assets/. $T/assets/
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res -S $CAP/res $RES -A $T/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/app.apk -J $T/generated-sources/r \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:com.getcapacitor.android
# The app's own R stands committed in src/main/java.
rm -f $T/generated-sources/r/com/weltefen/app/R.java
# core reads ColorStateListItem_android_lStar: it takes the slot of core's own lStar attribute.
find $T/generated-sources/r -name R.java -exec sed -i \
  's/^\( *public static int ColorStateListItem\)_lStar = \([0-9]*\);/&\n\1_android_lStar = \2;/' {} +

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=com.weltefen.app
EOF
