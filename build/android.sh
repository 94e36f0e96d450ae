#!/bin/bash
# Called by Maven (generate-sources) with the target folder and the JDK's home: puts the classes of
# every AAR on the class path, makes the R classes and the resource apk with Debian's aapt, points
# Robolectric at them and builds the engine stand-in (stubs/native) into target/native/libelib.so.
set -e
t=$1
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/r" "$t/native"
res=() pkgs=()
for f in "$t"/aars/*.aar; do
	d="$t/aar/$(basename "$f" .aar)"
	unzip -q -o "$f" -d "$d"
	# Robolectric's own AARs are test classes, the support library's are the app's.
	case "$(basename "$f")" in androidx.*) out="$t/test-classes" ;; *) out="$t/classes" ;; esac
	if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$out"; fi
	if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
	if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
assets=()
for a in src/main/assets src/test/assets; do if [ -d "$a" ]; then assets+=(-A "$a"); fi; done
aapt package -f -m -J "$t/r" -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay \
	--extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
	"${assets[@]}" -0 "" -F "$t/app.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/app.apk
android_custom_package=com.gardato.engine
END
gcc -shared -fPIC -O2 -I"$2/include" -I"$2/include/linux" stubs/native/elib.c -o "$t/native/libelib.so"
