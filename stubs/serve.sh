#!/usr/bin/env bash
# Stand-in for the update site: prepares stubs/run/launcher (the launcher jar, the sample
# settings.properties and application 1.0 installed) and serves application 2.0 with its
# version file from stubs/run/site on 127.0.0.1:8000 with python3's http.server.
set -e
cd "$(dirname "$0")"
rm -rf run && mkdir -p run/site run/launcher run/build
cd run
app_jar() { # app_jar VERSION FILE [PADDING_BYTES]
	printf 'Implementation-Version: %s\n' "$1" > build/MANIFEST.MF
	head -c "${3:-1000}" /dev/urandom > build/data.bin
	jar --create --no-compress --file "$2" --manifest build/MANIFEST.MF -C build data.bin
}
app_jar 1.0 launcher/app.jar
app_jar 2.0 site/app.jar 20000000
echo 2.0 > site/version.txt
cp ../settings.properties launcher/
cp ../../target/autoupdater.jar launcher/
exec python3 -m http.server 8000 --bind 127.0.0.1 --directory site
