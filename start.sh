#!/bin/bash
# Starts the app inside Robolectric for $1 seconds (default 300) and attaches the DML stand-in:
# type commands (e.g. #PING:IP:127.0.0.1, #PING:S) and read what the app reports. Further arguments
# go to Maven, e.g. -Dbarometer.hpa=1000 -Dgps.latitude=33.5 -Dgps.longitude=126.5.
cd "$(dirname "$0")"
mvn -q -B test-compile || exit 1
mvn -q -B surefire:test -Dtest=AppLauncher -Dlaunch.seconds="${1:-300}" "${@:2}" -DtrimStackTrace=false &
app=$!
java -cp target/test-classes com.belronia.stubs.DmlClient 7500
kill $app 2>/dev/null; wait
