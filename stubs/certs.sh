#!/usr/bin/env bash
# Part of the stand-in server (stubs/java/standin): the certificate of the hosts it stands in for,
# a trust store holding it (both made with the JDK's keytool), a hosts file mapping those names to
# this machine and a java.security file that keeps no failed lookup of them, all in the folder given
# (target/standin). The tests' JVM (surefire's argLine) and the README's start command use them;
# the app's URLs stay as written.
set -euo pipefail
out="$1"
hosts="www.youtube.com i.ytimg.com sponsor.ajay.app returnyoutubedislikeapi.com updates.example updates-backup.example"
mkdir -p "$out"
# A loopback address of this checkout's own (127.0.x.y from its path), so that servers of checkouts
# built side by side on one machine don't meet on port 443.
h=$(cd "$out" && pwd | cksum | cut -d' ' -f1)
printf '127.0.%d.%d %s\n127.0.0.1 localhost\n' $(( (h >> 8) % 254 + 1 )) $(( h % 254 + 1 )) "$hosts" > "$out/hosts"
# The hosts file is read through an interruptible channel: a lookup on an interrupted thread (ExoPlayer
# cancels a load so) fails, and the JVM would remember that failure for 10 s. Remember none.
echo 'networkaddress.cache.negative.ttl=0' > "$out/java.security"
[ -f "$out/trust.p12" ] && exit 0
rm -f "$out/server.p12" "$out/trust.p12" "$out/server.crt"
san=$(printf 'dns:%s,' $hosts); san=${san%,}
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
  -ext "SAN=$san" -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
keytool -exportcert -rfc -alias standin -keystore "$out/server.p12" -storepass changeit -file "$out/server.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias standin -file "$out/server.crt" -keystore "$out/trust.p12" \
  -storetype PKCS12 -storepass changeit >/dev/null 2>&1
