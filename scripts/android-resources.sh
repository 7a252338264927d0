#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven copied to target/aar, puts their
# classes on the class path, runs Debian's aapt over the app's and the libraries' resources
# (app R, resources.ap_ for Robolectric) and writes each library's R from its R.txt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGE=com.dralenia.android.tasystem
mkdir -p $T/exploded $T/classes $T/test-classes $T/manifest $T/generated-sources/r $T/tmp
cp src/main/AndroidManifest.xml $T/manifest/AndroidManifest.xml

res_args=()
lib_dirs=()
for scope_dir in $T/aar/*/; do
  scope=$(basename "$scope_dir")
  out=$T/classes
  [ "$scope" = test ] && out=$T/test-classes
  for aar in "$scope_dir"*.aar; do
    [ -f "$aar" ] || continue
    dir=$T/exploded/$(basename "$aar" .aar)
    if [ ! -f "$dir/.done" ]; then
      rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
      if [ -d "$dir/res" ]; then
        # aapt1 cannot read these constructs of newer AARs
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          -e 's#(<attr name="android:[^"]+")[[:space:]]+format="[^"]*"#\1#g' \
          -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
        find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
      fi
      touch "$dir/.done"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null
    done
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    [ -f "$dir/R.txt" ] && lib_dirs+=("$dir")
  done
done

aapt package -f -m --auto-add-overlay -M $T/manifest/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ --output-text-symbols $T

# Each library's R holds its own symbols with the ids aapt gave the app.
declare -A lib_txt
for dir in "${lib_dirs[@]}"; do
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && lib_txt[$pkg]+=" $dir/R.txt"
done
for pkg in "${!lib_txt[@]}"; do
  out=$T/generated-sources/r/${pkg//.//}
  mkdir -p "$out"
  # shellcheck disable=SC2086
  cat ${lib_txt[$pkg]} | awk -v pkg="$pkg" '
    NR == FNR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[$2 " " $3] = v; kind[$2 " " $3] = $1; next }
    { k = $2 " " $3
      if ((k in val) && !(k in done)) {
        done[k] = 1
        if (!($2 in body)) order[++n] = $2
        body[$2] = body[$2] "    public static " kind[k] " " $3 " = " val[k] ";\n" } }
    END { printf "package %s;\n\npublic final class R {\n", pkg
          for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
          print "}" }' $T/R.txt - > "$out/R.java"
done
