#!/usr/bin/env bash
# Android's part of the build, which Maven has no plugin for: unpacks the AARs that Maven copied to
# target/aar, puts their classes on the class path, runs Debian's aapt over the app's, the colour
# stand-in's and the AARs' resources (R.java and the resource package), and tells Robolectric where
# that package and the manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar/x"
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

RES=(-S src/main/res -S stubs/colorful/res)
PKGS=org.polaric.colorful
for scope in main test; do
    out=$T/classes
    [ "$scope" = test ] && out=$T/test-classes
    for aar in "$T/aar/$scope"/*.aar; do
        dir=$T/aar/x/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qqo "$jar" -d "$out"
        done
        [ "$scope" = test ] && continue
        PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
        # androidx.core's resources repeat support-compat's names: R is made for its package alone
        case "$dir" in *androidx.core.core-*) continue ;; esac
        if [ -d "$dir/res" ]; then RES+=(-S "$dir/res"); fi
    done
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
    --extra-packages "$PKGS" -F "$T/app.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=kiwi.frosted.pimaticdroid
PROPS
