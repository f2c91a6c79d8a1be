#!/usr/bin/env bash
# Run by Maven in generate-resources: unpacks the androidx AARs' classes into target/classes (test AARs into
# target/test-classes), links every AAR's resources with the app manifest through Debian's aapt, compiles the
# R classes, and writes the config that Robolectric reads.
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aapt
rm -rf "$work"; mkdir -p "$work/res" "$work/gen" "$work/lstar/res/values" "$target/classes" "$target/test-classes/com/android/tools"

resources=() packages=()
for kind in main test; do
  classes=$target/classes; [ "$kind" = test ] && classes=$target/test-classes
  for aar in "$target/aar/$kind"/*.aar; do
    name=$(basename "$aar" .aar)
    unpacked=$work/aar/$name
    mkdir -p "$unpacked"; unzip -qo "$aar" -d "$unpacked"
    for jar in "$unpacked"/classes.jar "$unpacked"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/AndroidManifest.xml" | head -n 1)")
    if [ -d "$unpacked/res" ] && [ -n "$(ls -A "$unpacked/res")" ]; then
      # This aapt rejects <id name="x"/> in values XML.
      cp -r "$unpacked/res" "$work/res/$name"
      find "$work/res/$name" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
      resources+=(-S "$work/res/$name")
    fi
  done
done

# androidx.core uses android:lStar, which this framework lacks: a tiny framework extension declares it.
cat > "$work/lstar/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$work/lstar/res/values/public.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$work/lstar/AndroidManifest.xml" -S "$work/lstar/res" -I "$framework" -F "$work/lstar.apk"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I "$framework" -I "$work/lstar.apk" "${resources[@]}" --extra-packages "$extra" -J "$work/gen" -F "$target/resources.apk" \
  2> "$work/aapt.log" || { cat "$work/aapt.log"; exit 1; }
find "$work/gen" -name R.java > "$work/sources"
javac -nowarn -d "$target/classes" @"$work/sources"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.apk
android_custom_package=dev.alvin.smbexplorer
EOF
