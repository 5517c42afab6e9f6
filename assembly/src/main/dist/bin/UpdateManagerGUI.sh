#!/bin/bash
# Update Manager GUI (needs a display; on a machine without one, e.g. under Xvfb: DISPLAY=:99).
# Environment: JAVA_HOME (else java from the PATH), JAVA_OPTIONS (extra JVM options).
BIN_DIR=$(cd "$(dirname "$0")" && pwd)
SUM_HOME=$(cd "$BIN_DIR/../UpdateManager" && pwd)
. "$BIN_DIR/launch.inc"
run_application com.zallador.fixinstall.application.application "$@"
