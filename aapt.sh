#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that the build copied into target/dependency,
# puts their classes into target/classes, and makes R and target/resources.ap_ (read by
# Robolectric) from the project's and the AARs' resources with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target/aar target/classes target/generated-sources/r
res=(-S src/main/res)
for aar in target/dependency/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d target/classes
    if [ -f "$dir/res/values/values.xml" ]; then
        # aapt 1 rejects <id name=...> and a format on the framework's translation attributes
        sed -i -E -e 's/<id name=/<item type="id" name=/' \
            -e 's/<attr format="[a-z]*" name="android:translation/<attr name="android:translation/' \
            "$dir/res/values/values.xml"
    fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
aapt package -fm --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.constraintlayout.widget:androidx.core:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:com.qmuiteam.qmui \
    -J target/generated-sources/r -F target/resources.ap_
