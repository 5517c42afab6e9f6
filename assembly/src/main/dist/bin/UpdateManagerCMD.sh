#!/bin/bash
# Update Manager command line.
#   UpdateManagerCMD.sh -h                      usage
#   UpdateManagerCMD.sh -readScript <file>      silent run from a script file
#   UpdateManagerCMD.sh -headless               starts the headless REST server in the background and returns
#                                               once it answers at the address of ../UpdateManager/conf/sum.cnf:
#                                               exit status 0, 170 when a server answers there already, 1 when
#                                               it does not come up. The server ends itself once it has been
#                                               without jobs for com.zallador.fixinstall.headless.ttl ms (30000).
#                                               Its output: ../UpdateManager/logs/headless.log
# Environment: JAVA_HOME (else java from the PATH), JAVA_OPTIONS (extra JVM options, e.g. proxy
# settings), COM_ZALLADOR_INSTALL_ROOT (the install directory the headless server manages).
# Stand-in for the product launcher (not in these sources), whose place this script takes: its callers
# (the core's ComponentsDownloader, the fix-service library) pass the launcher's own options -sumServer,
# -repo, -installFromRepo, -username, -password, -sumHome and -skipUpdate, which are taken out here, each
# with its value; the application's options pass on unchanged. -createImageOnly (making launcher
# components, the launcher's work) passes on too, and the application refuses it.
BIN_DIR=$(cd "$(dirname "$0")" && pwd)
SUM_HOME=$(cd "$BIN_DIR/../UpdateManager" && pwd)
. "$BIN_DIR/launch.inc"

start_headless() {
  HOST=$(sed -n 's/^[[:space:]]*host[[:space:]]*[=:][[:space:]]*//p' "$SUM_HOME/conf/sum.cnf" | tr -d ' \r' | tail -1)
  PORT=$(sed -n 's/^[[:space:]]*port[[:space:]]*[=:][[:space:]]*//p' "$SUM_HOME/conf/sum.cnf" | tr -d ' \r' | tail -1)
  HOST=${HOST:-localhost}
  PORT=${PORT:-37777}
  if (exec 3<>"/dev/tcp/$HOST/$PORT") 2>/dev/null; then
    return 170
  fi
  (trap '' HUP; run_application com.zallador.fixinstall.headless.application "$@") \
    > "$SUM_HOME/logs/headless.log" 2>&1 < /dev/null &
  SERVER=$!
  for _ in $(seq 1 120); do
    sleep 1
    if (exec 3<>"/dev/tcp/$HOST/$PORT") 2>/dev/null; then
      return 0
    fi
    if ! kill -0 "$SERVER" 2>/dev/null; then
      return 1
    fi
  done
  return 1
}

ARGS=()
SKIP=false
for ARG in "$@"; do
  if $SKIP; then
    SKIP=false
  else
    case "$ARG" in
      -sumServer|-repo|-installFromRepo|-username|-password|-sumHome|-skipUpdate) SKIP=true ;;
      *) ARGS+=("$ARG") ;;
    esac
  fi
done
set -- "${ARGS[@]}"

for ARG in "$@"; do
  if [ "$ARG" = "-headless" ]; then
    start_headless "$@"
    exit $?
  fi
done
run_restarting com.zallador.fixinstall.cmdlineinstaller.application "$@"
