#!/usr/bin/env bash
# Build step for the Android parts that Maven can't do: puts the support library's
# AAR classes on the class path, and makes R and the resource apk with Debian's aapt.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar-res"
res_args=() packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    case "$name" in
        androidx.test*) dest=$target/test-classes ;;
        *) dest=$target/classes ;;
    esac
    unzip -qo "$aar" classes.jar -d "$target/aar-res/$name" 2>/dev/null &&
        unzip -qo "$target/aar-res/$name/classes.jar" -d "$dest"
    case "$name" in androidx.test*) continue ;; esac
    unzip -qo "$aar" 'res/*' AndroidManifest.xml R.txt -d "$target/aar-res/$name" 2>/dev/null || true
    [ -d "$target/aar-res/$name/res" ] && res_args+=(-S "$target/aar-res/$name/res")
    if [ -s "$target/aar-res/$name/R.txt" ]; then
        pkg=$(grep -o 'package="[^"]*"' "$target/aar-res/$name/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        [[ " ${packages[*]:-} " == *" $pkg "* ]] || packages+=("$pkg")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
PROPS
