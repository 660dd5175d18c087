#!/usr/bin/env bash
# Starts SelrariaOrderApp and MainActivity under Robolectric against the kiosk-server stand-in (stubs/).
# Usage: bash scripts/start.sh [STEPS_FILE]   (steps from the file, else from standard input; see KioskStart)
set -euo pipefail
cd "$(dirname "$0")/.."
[ -f "$HOME/.m2/repository/local/build/aar-as-jar/1.0/aar-as-jar-1.0.jar" ] || bash scripts/bootstrap-aars.sh
mvn -B -q test-compile
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx3g \
  -cp "target/test-classes:target/classes:target/test-config:$(cat target/classpath-test.txt)" \
  kr.co.selraria.order.start.KioskStart "$@"
