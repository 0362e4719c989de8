#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR and apklib dependencies, puts their classes
# on the class path, makes R and the resource APK with Debian's aapt, writes Robolectric's test config,
# compiles the native engine stand-in and makes the self-signed localhost certificate.
set -euo pipefail
cd "$(dirname "$0")/.."
java_home=$1
t=target; libs=$t/android-libs; un=$t/android-unpacked
rm -rf "$un" "$t/generated-sources/r" "$t/apklib-src"
mkdir -p "$un" "$t/classes" "$t/generated-sources/r" "$t/apklib-src" "$t/test-classes/com/android/tools"
res_args=(); packages=()
for f in "$libs"/*.aar "$libs"/*.apklib; do
  [ -e "$f" ] || continue
  d="$un/$(basename "$f")"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  case "$f" in *.apklib)
    cp -r "$d/src/." "$t/apklib-src/"
    find "$t/apklib-src" -name 'PullToRefreshWebView*.java' -delete ;;
  esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && packages+=("$p")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.ellavio.nemt_disptach_hospic_premium_ptt
PROPS
mkdir -p "$t/native"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" -o "$t/native/libvoicelayersdk.so" \
  stubs/voicelayersdk/voicelayersdk.c -lpthread
[ -f "$t/localhost.jks" ] || keytool -genkeypair -alias localhost -keyalg RSA -dname CN=localhost -ext SAN=dns:localhost \
  -validity 3650 -keystore "$t/localhost.jks" -storepass changeit -keypass changeit
