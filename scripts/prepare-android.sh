#!/usr/bin/env bash
# Run by the Maven build (exec-maven-plugin, phase generate-sources): unpacks the Android libraries
# (AARs), links all resources with Debian's aapt into R classes and target/resources.ap_, and writes
# Robolectric's test_config.properties. Usage: prepare-android.sh <project dir> <build dir>
set -euo pipefail
base=$1; out=$2
fwk=/usr/share/android-framework-res/framework-res.apk
aars=$out/aar-files; unz=$out/aar; cls=$out/aar-classes
rm -rf "$unz" "$cls"; mkdir -p "$unz" "$cls" "$out/classes" "$out/test-classes" "$out/generated-sources/r"
# AARs of the old support library: their classes are needed, but their attrs clash with AndroidX's.
no_res='^(com\.android\.support|android\.arch)\.'
res_args=(); pkgs=()
for f in "$aars"/*.aar; do
  name=$(basename "$f" .aar)
  d=$unz/$name; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  [ -f "$d/classes.jar" ] && { unzip -q -o "$d/classes.jar" -d "$cls" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && { unzip -q -o "$j" -d "$cls" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }; done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$d/res" ] && ! [[ $name =~ $no_res ]]; then
    # aapt 1 doesn't know the <id> tag
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$d/res")
  fi
done
cp -r "$cls"/. "$out/classes/"
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx 'io.veltelor.veltelor' | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$out/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$fwk" -F "$out/resources.ap_" --extra-packages "$extra"
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=io.veltelor.veltelor
PROPS
# classes of test-only AARs (androidx.test monitor and the like)
for f in "$out"/aar-test-files/*.aar; do
  [ -f "$f" ] || continue
  [ -f "$aars/$(basename "$f")" ] && continue
  t=$(mktemp -d); unzip -q -o "$f" -d "$t"
  [ -f "$t/classes.jar" ] && { unzip -q -o "$t/classes.jar" -d "$out/test-classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
  rm -rf "$t"
done
# the photo-filters stand-in's native library, which PhotoActivity loads (surefire's java.library.path)
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out/native"
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -o "$out/native/libNativeImageProcessor.so" \
  "$base/stubs/libs/native/NativeImageProcessor.c"
