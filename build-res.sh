#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes into target/classes, res kept for aapt)
# and makes R for the app, its libraries and every AAR with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
out=target
mkdir -p "$out/classes" "$out/generated-sources/r"
resdirs=()
packages="com.zenvivo.recognize.library:com.zenvivo.synthesize.library:com.zenvivo.voicebox.pushlibrary"
for aar in "$out"/aar/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resdirs+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="$packages:$pkg"
  fi
done
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" --extra-packages "$packages" -F "$out/resources.ap_"
# TLS key pair of the backend stand-in (stubs/standin/backend); the tests trust it via surefire's argLine.
[ -f "$out/standin-tls.p12" ] || keytool -genkeypair -keystore "$out/standin-tls.p12" -storetype PKCS12 \
  -storepass standin -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stats.example \
  -ext SAN=dns:stats.example,dns:push.pushservice.example,dns:testm.pushservice.example,dns:push.service.example,dns:testm.service.example
# The wake-up engine stand-in (stubs/decoder), built for this machine into target/native, which surefire's
# argLine gives as java.library.path. JNI headers from JAVA_HOME, else from the JDK that holds javac.
jdk=${JAVA_HOME:-}
[ -f "$jdk/include/jni.h" ] || jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out/native"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" stubs/decoder/decoder.c -o "$out/native/libdecoder.so"
