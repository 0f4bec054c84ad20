#!/bin/sh
# Starts the VelnoTec cloud stand-in: stubs/cloud.sh PORT LATEST-VERSION COUNTRY KEY...
stubs=$(cd "$(dirname "$0")" && pwd)
exec java -cp "$stubs/target/stubs.jar" standin.Cloud "$stubs/target/ipinfo.p12" "$@"
