#!/usr/bin/env bash
# Starts the app under Robolectric (Android's host here) and posts each argument to the bridge as
# the web layer does, e.g.
#   scripts/start.sh '{"pluginId":"Authentication","methodName":"SetJwt","options":{"jwt":"a.b.c"}}'
# The Meldarex signalling server's address comes from -Dmeldarex.host/-Dmeldarex.port in JAVA_OPTS.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
  -Djavax.net.ssl.trustStore=stubs/stub-tls.p12 -Djavax.net.ssl.trustStorePassword=changeit ${JAVA_OPTS:-} \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.qualebex.inmatecanteen.AppHost "$@"
