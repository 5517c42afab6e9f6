#!/bin/bash
# Update Manager GUI (needs a display; on a machine without one, e.g. under Xvfb: DISPLAY=:99).
# Environment: JAVA_HOME (else java from the PATH), JAVA_OPTIONS (extra JVM options).
# Home (in each window) ends the GUI with exit status 65 to show the landing window again: the GUI is then
# started again, with the same arguments but -action.
BIN_DIR=$(cd "$(dirname "$0")" && pwd)
SUM_HOME=$(cd "$BIN_DIR/../UpdateManager" && pwd)
. "$BIN_DIR/launch.inc"
LANDING=()
for ARG in "$@"; do
  [ "$ARG" = -action ] || [ "$PREVIOUS" = -action ] || LANDING+=("$ARG")
  PREVIOUS=$ARG
done
run_restarting com.zallador.fixinstall.application.application "$@"
STATUS=$?
while [ $STATUS -eq 65 ]; do
  run_restarting com.zallador.fixinstall.application.application "${LANDING[@]}"
  STATUS=$?
done
exit $STATUS
