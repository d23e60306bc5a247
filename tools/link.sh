#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AndroidX and Cordova classes into target/classes
# and links the app's, Capacitor's and the AARs' resources with Debian's aapt into
# target/resources.ap_, which Robolectric loads, with R classes in target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$target/aar" "$target/res" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/aar" "$target/res" "$target/assets" "$target/generated-sources/r"

res=(-S src/main/res -S "$capacitor/res")
for lib in "$target"/libs/*; do
    name=$(basename "$lib" | sed 's/\.[a-z]*$//')
    if [[ $lib == *.jar ]]; then
        unzip -qqo "$lib" -x 'META-INF/*' -d "$target/classes"
        continue
    fi
    unzip -qqo "$lib" -d "$target/aar/$name"
    for jar in "$target/aar/$name"/classes.jar "$target/aar/$name"/libs/*.jar; do
        [[ -f $jar ]] && unzip -qqo "$jar" -x 'META-INF/*' -d "$target/classes"
    done
    [[ -d $target/aar/$name/res ]] || continue
    # aapt links against API 29: folders for API 30 and later are left out, <id name=""/> is
    # written as an item, and android:lStar (API 31) becomes the plain attr androidx.core reads.
    cp -r "$target/aar/$name/res" "$target/res/$name"
    find "$target/res/$name" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\).*' -exec rm -r {} +
    find "$target/res/$name" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"( /|/)>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$target/res/$name")
done

cp -r src/main/assets/. "$capacitor/assets/." "$target/assets/"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" \
    -A "$target/assets" \
    -J "$target/generated-sources/r" \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.core.splashscreen:androidx.activity:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup:com.getcapacitor.android \
    -F "$target/resources.ap_"
# com.torvotra.app.R is committed with its fixed ids, which res/values/public.xml pins.
rm "$target/generated-sources/r/com/torvotra/app/R.java"
