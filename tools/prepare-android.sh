#!/usr/bin/env bash
# AARを展開してクラスをtarget/classesへ置き、Debianのaaptでリソースapkとandroid.R/各パッケージのRを作る。
# 引数: プロジェクトのディレクトリ, target ディレクトリ, framework-res.apk
set -euo pipefail
base=$1; target=$2; framework=$3
aar=$target/aar
mkdir -p "$aar/relocate" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=(-S "$base/src/main/res"); packages=()
IFS=: read -ra aars < "$target/aars.txt" || true
for f in "${aars[@]}"; do
  name=$(basename "$f" .aar); dir=$aar/$name
  if [ ! -d "$dir" ]; then
    unzip -qo "$f" -d "$dir"
    # aapt 1 は値リソースの <id name="x"/> を読めない
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
    case $name in
      pagerslidingtabstrip*|parse-android*|parseui-widget*) cp "$dir/classes.jar" "$aar/relocate/$name.jar" ;;
      *) unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$target/classes" ;;
    esac
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$target/classes"; done
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"); fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$framework" --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.rennedor.casacomodo
P
