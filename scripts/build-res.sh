#!/bin/sh
# Resources without Gradle (run by maven-antrun in generate-sources, from the project root).
# Unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their classes into
# target/classes, and runs ONE aapt call that writes R.java (the app's and every library's
# that has resources) to target/generated-sources/r and the resource table to target/resources.ap_.
set -eu

cd "$(dirname "$0")/.."
base=$(pwd)
target=$base/target
aars=$target/aar
unpacked=$target/aar-unpacked
rdir=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk

# An AAR is unpacked again only when it is newer than its folder (or target/classes was cleaned).
stamp=$target/classes/.aar-classes
[ -f "$stamp" ] || rm -rf "$unpacked"
rm -rf "$rdir"
mkdir -p "$unpacked" "$rdir" "$target/classes"

res_args=""
packages=""
for aar in "$aars"/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    # The library's code goes on the compile and test classpath through target/classes.
    for classes in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$classes" ]; then
        (cd "$target/classes" && jar xf "$classes")
      fi
    done
    rm -f "$target/classes/META-INF/MANIFEST.MF"
  fi

  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 does not know <id name="x"/> in values files.
    find "$dir/res" -name '*.xml' -path '*/values*' \
      -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args="$res_args -S $dir/res"
    pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="$packages${packages:+:}$pkg"
  fi
done

# shellcheck disable=SC2086 # res_args is a list of options
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res $res_args \
  -I "$framework" \
  -J "$rdir" \
  --extra-packages "$packages" \
  -F "$target/resources.ap_"
touch "$stamp"
