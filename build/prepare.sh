#!/usr/bin/env bash
# Build steps Maven has no plugin for, run from the project root by the pom (generate-sources):
# unpack the AARs, make R and the resource apk with Debian's aapt, build the PDF library stand-in,
# make the server stand-in's certificate and tell Robolectric where the resource apk is.
# Argument: the JDK's home (for the JNI headers).
set -euo pipefail
jdk="$1"
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/native

res_args=()
packages=pl.melterel.template
for aar in $t/aars/*.aar; do
    dir=${aar%.aar}
    [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
    # androidx.test comes with Robolectric: its classes belong to the tests only
    case $(basename "$aar") in
        androidx.test.*) classes=$t/test-classes ;;
        *) classes=$t/classes ;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $classes -x 'META-INF/*'
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res_args+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r --extra-packages "$packages" -F $t/reader.ap_
# the sources already hold the app package's Manifest class
rm $t/generated-sources/r/pl/melterel/template/Manifest.java

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/reader.ap_
android_custom_package=pl.brinoren
EOF

jni="-I$jdk/include -I$jdk/include/linux"
g++ -shared -fPIC stubs/pdfium/stlport_shared.cpp -o $t/native/libstlport_shared.so
g++ -shared -fPIC -O2 $jni $(pkg-config --cflags poppler-cpp) stubs/pdfium/custpdfium.cpp \
    -o $t/native/libcustpdfium.so $(pkg-config --libs poppler-cpp)

[ -f $t/server.p12 ] || keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=app.publisher.example -ext SAN=dns:app.publisher.example -keystore $t/server.p12 \
    -storetype PKCS12 -storepass changeit -keypass changeit
