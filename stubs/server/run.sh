#!/usr/bin/env bash
# Starts the stub attendance server alone: bash stubs/server/run.sh PORT DATA_FILE
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt
exec java -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" stubserver.StubServer "$@"
