#!/usr/bin/env bash
# Does what the Android Gradle plugin would, for Maven: puts the classes of every AAR that the
# dependency plugin copied to target/aars on the class path (unpacked into target/classes, and
# target/test-aars into target/test-classes), and has
# Debian's aapt (packages aapt and android-framework-res) compile the app's and the libraries'
# resources into target/app.apk, writing their R classes to target/generated-sources/aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] ||
    { echo "android.sh: needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2; exit 1; }

# unzip's warnings (1) and an exclusion that matched nothing (11) are not failures.
extract() { unzip -qo "$@" 2>/dev/null || case $? in 1|11) ;; *) return 1 ;; esac; }

mkdir -p "$target/classes" "$target/aar" "$target/generated-sources/aapt"
res_args=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    if [ ! -f "$dir/AndroidManifest.xml" ] || [ "$aar" -nt "$dir/AndroidManifest.xml" ]; then
        rm -rf "$dir"
        extract "$aar" -x 'jni/*' -d "$dir"
        # aapt v1 reads neither form: an id declared as <id/>, nor an attribute of a newer platform.
        [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
        touch "$dir/AndroidManifest.xml"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then extract "$jar" -d "$target/classes"; fi
    done
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # androidx.fragment keeps the R$id of src/main/java, whose ids it uses as view tag keys.
    if [ -s "$dir/R.txt" ] && [ -n "$package" ] && [ "$package" != androidx.fragment ]; then
        packages+=("$package")
    fi
done

mkdir -p "$target/test-classes"
for aar in "$target"/test-aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    extract "$aar" -x 'jni/*' -d "$dir"
    extract "$dir/classes.jar" -d "$target/test-classes"
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$framework" \
    --custom-package wix.com.mediamanager --extra-packages "$extra" \
    -J "$target/generated-sources/aapt" -F "$target/app.apk"
