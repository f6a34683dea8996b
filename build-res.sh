#!/bin/bash
# Makes what Android's build tools would: unpacks the AARs' classes, runs aapt over the app's and
# the AARs' resources (R classes and the resource apk), and writes Robolectric's test_config.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar/x && mkdir -p $T/aar/x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=() pkgs=()
for aar in $T/aar/test/*.aar; do
	name=$(basename "$aar" .aar)
	d=$T/aar/x/$name
	unzip -q -o "$aar" -d "$d"
	if [ -f "$T/aar/main/$name.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
	[ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
	if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
		# aapt 1 knows neither <id name="x"/> nor android:lStar (newer than Debian's framework-res)
		find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
		res+=(-S "$d/res")
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
	fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -J $T/generated-sources/r \
	-M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.belronia.rma
EOP
# The outside services' stand-in (stubs/OutsideServices): its key for their names, one trust store
# for it and the test mail servers, and a hosts file that points their names at this machine.
names="www.aviationweather.gov api.open-elevation.com api.opentopodata.org passport.sina.cn"
if [ ! -f $T/outside.p12 ]; then
	keytool -genkeypair -alias outside -keyalg RSA -keysize 2048 -validity 3650 -dname CN=outside-services \
		-ext "SAN=$(printf 'dns:%s,' $names | sed 's/,$//')" -storetype PKCS12 -keystore $T/outside.p12 -storepass changeit
	cp $T/greenmail.p12 $T/trust.p12
	keytool -importkeystore -noprompt -srckeystore $T/outside.p12 -srcstorepass changeit -destkeystore $T/trust.p12 -deststorepass changeit
fi
echo "127.0.0.1 localhost $(cat /proc/sys/kernel/hostname) $names" > $T/hosts
