#!/usr/bin/env bash
# Build step run by Maven in generate-sources (pom.xml, exec-maven-plugin):
# unpacks the classes of the AARs that Maven copied to target/aars, links the app's resources
# with the libraries' resources against Debian's framework-res using aapt2, writes the R classes
# of the app and of each library, and points Robolectric at the linked resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
W=$T/aar-work
GEN=$T/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$W" "$GEN" "$T/res-zips"
mkdir -p "$W" "$GEN" "$T/res-zips" "$T/classes" "$T/test-classes/com/android/tools"

libs=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$W/$name
  unzip -q -o "$aar" -d "$dir"
  # Robolectric's own AARs are needed by the tests only.
  case $name in androidx.test*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$T/res-zips/$name.zip"
    libs+=(-R "$T/res-zips/$name.zip")
  fi
done

aapt2 compile --dir src/main/res -o "$T/res-zips/app.zip"
aapt2 link -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  --java "$GEN" --output-text-symbols "$T/R.txt" -o "$T/resources.ap_" \
  "${libs[@]}" -R "$T/res-zips/app.zip"

# Each library's R holds the symbols of its own R.txt with the ids of the linked table.
for dir in "$W"/*/; do
  [ -s "$dir/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && [ "$pkg" != com.norrotor ] && [ ! -f "$GEN/${pkg//.//}/R.java" ] || continue
  mkdir -p "$GEN/${pkg//.//}"
  awk -v pkg="$pkg" '
    FNR == NR { key = $2 " " $3; value = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", value); ids[key] = value; next }
    { key = $2 " " $3; if (!(key in ids) || seen[key]++) next
      body[$2] = body[$2] "    public static " $1 " " $3 " = " ids[key] ";\n" }
    END { printf "package %s;\n\npublic final class R {\n", pkg
          for (type in body) printf "  public static final class %s {\n%s  }\n", type, body[type]
          print "}" }' "$T/R.txt" "$dir/R.txt" > "$GEN/${pkg//.//}/R.java"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.norrotor
PROPS
