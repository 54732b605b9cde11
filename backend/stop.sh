#!/usr/bin/env bash
# Stops the local Parse backend (node server, then the postgres cluster). Idempotent.
# With --server-only it stops the node server alone (start.sh uses that).
set -euo pipefail
cd "$(dirname "$(readlink -f "$0")")"
DIR=$PWD
PGDATA=$DIR/data/pg
runuser -u postgres -- test -x "$DIR" 2>/dev/null || PGDATA=/tmp/casacomodo-pg-$(echo "$DIR" | md5sum | cut -c1-8)

# node server: the pid in server.pid, if it still is our index.js
if [ -f server.pid ]; then
  pid=$(cat server.pid)
  if grep -qs index.js "/proc/$pid/cmdline"; then
    kill "$pid"
    for i in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
    kill -9 "$pid" 2>/dev/null || true
  fi
  rm -f server.pid
fi
[ "${1:-}" = --server-only ] && exit 0

# postgres cluster
pgctl() { (cd / && runuser -u postgres -- /usr/lib/postgresql/15/bin/pg_ctl -D "$PGDATA" "$@"); }
if [ -f "$PGDATA/PG_VERSION" ] && pgctl status >/dev/null 2>&1; then
  pgctl -m fast -w stop >/dev/null
fi
echo "stop.sh: stopped"
