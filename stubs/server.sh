#!/bin/sh
# Starts the Minecraft server stand-in with the built plug-in jar: stubs/server.sh Steve:72000:group.vip Alex:3600
# Its data folder is plugins/ in the folder it is started from.
stubs=$(cd "$(dirname "$0")" && pwd)
exec java -Djdk.net.hosts.file="$stubs/hosts" -Djavax.net.ssl.trustStore="$stubs/target/ipinfo.p12" \
  -Djavax.net.ssl.trustStorePassword=changeit -cp "$stubs/target/stubs.jar" standin.MinecraftServer \
  "$stubs"/../target/N1cePay-*.jar "$@"
