#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (run by the pom in generate-sources):
# fetch Capacitor from npm, unpack the AARs (classes onto the class path, res for aapt), link the
# resources with Debian's aapt into R classes and a resource apk, and write the file through which
# Robolectric finds them.
# Usage: android-resources.sh <basedir> <capacitor version>
set -euo pipefail
base=$1; capver=$2
target=$base/target
app_pkg=com.qualebex.inmatecanteen
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
cd "$base"

# Capacitor is served only as the npm package @capacitor/android.
cap=$target/capacitor/package/capacitor
if [ ! -d "$cap/src/main/java" ]; then
  mkdir -p "$target/capacitor"
  (cd "$target/capacitor" && npm pack --silent "@capacitor/android@$capver" >/dev/null && tar xzf capacitor-android-"$capver".tgz)
fi

# Unpack every AAR once: classes.jar and libs/*.jar into target/classes, res/ kept for aapt.
if [ ! -f "$target/aar/.done" ]; then
  rm -rf "$target/aar"; mkdir -p "$target/aar" "$target/classes"
  for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d "$target/classes" || true; fi
    done
  done
  touch "$target/aar/.done"
fi

# Resources: skipped when nothing changed since the last link.
stamp=$target/resources.ap_
if [ -f "$stamp" ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml -newer "$stamp" 2>/dev/null)" ]; then
  exit 0
fi

# Library res rewritten for aapt v1, which predates some of aapt2's forms.
libres=()
for dir in "$cap/src/main" "$target"/aar/*; do
  [ -d "$dir/res" ] || continue
  out=$dir/res-v1
  if [ ! -d "$out" ]; then
    python3 "$base/scripts/aapt1-res.py" "$dir/res" "$out"
  fi
  libres+=(-S "$out")
done

# aapt v1 knows the framework of API 29; androidx.core 1.7+ also names android:lStar (API 31).
extra=$target/aapt-extra
if [ ! -f "$extra/lstar.apk" ]; then
  mkdir -p "$extra/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$extra/AndroidManifest.xml"
  cat > "$extra/res/values/public.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
  aapt package -f -x -M "$extra/AndroidManifest.xml" -S "$extra/res" -I "$framework" -F "$extra/lstar.apk"
fi

rm -rf "$gen"; mkdir -p "$gen"
assets=(-A "$cap/src/main/assets")
[ -d src/main/assets ] && assets=(-A src/main/assets "${assets[@]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I "$framework" -I "$extra/lstar.apk" \
  -S src/main/res "${libres[@]}" "${assets[@]}" -J "$gen" -F "$stamp.tmp"
mv "$stamp.tmp" "$stamp"

# One R for the app; each library package gets an R whose classes extend the app's.
app_r=$gen/${app_pkg//.//}/R.java
sed -i 's/public static final class/public static class/' "$app_r"
classes=$(grep -o 'public static class [a-z_]*' "$app_r" | awk '{print $4}')
pkgs=$( (echo com.getcapacitor.android
  for m in "$target"/aar/*/AndroidManifest.xml; do
    grep -o 'package="[^"]*"' "$m" | head -1 | cut -d'"' -f2
  done) | sort -u | grep -vx "$app_pkg")
for pkg in $pkgs; do
  dir=$gen/${pkg//.//}; mkdir -p "$dir"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for c in $classes; do echo "  public static class $c extends $app_pkg.R.$c {}"; done
    echo "}"
  } > "$dir/R.java"
done

# Robolectric reads the resource apk and manifest from this file on the test class path.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$stamp
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=$app_pkg
PROPS
