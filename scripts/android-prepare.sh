#!/usr/bin/env bash
# Build step for Maven (generate-sources): unpacks the AARs that copy-dependencies put under BUILD/aar/{main,test},
# puts their classes on the class paths, compiles the videokit JNI stand-in, and runs Debian's aapt to make R for
# the app, for videokit and for each library package with resources, and the resource APK that Robolectric loads.
# usage: android-prepare.sh PROJECT_DIR BUILD_DIR JAVA_HOME
set -euo pipefail
base=$1 out=$2 jdk=$3
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/test-classes" "$out/generated-sources/r" "$out/native"
res_args=() packages=(jp.co.tellelio.android.videokit)
for kind in main test; do
  dest=$out/classes
  [ "$kind" = test ] && dest=$out/test-classes
  for aar in "$out"/aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    [ "$kind" = test ] && [ -e "$out/aar/main/$(basename "$aar")" ] && continue
    dir=$out/aar-x/$kind/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && { unzip -qo "$jar" -d "$dest" -x 'META-INF/*' || [ $? = 11 ]; }
      done
    fi
    if [ "$kind" = main ] && [ -d "$dir/res/values" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" "$base/stubs/videokit/videokit.c" \
  -o "$out/native/libvideokit-19.so"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" -I "$framework" \
  -J "$out/generated-sources/r" --extra-packages "$extra" -F "$out/resources.ap_"
