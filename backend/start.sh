#!/usr/bin/env bash
# Starts the local Parse backend from scratch: PostgreSQL cluster on 127.0.0.1:55432 (under
# data/), a fresh database, parse-server on http://127.0.0.1:1337/parse, then the seed.
# Idempotent; installs what is missing. Output of the server goes to backend/server.log.
set -euo pipefail
cd "$(dirname "$(readlink -f "$0")")"
DIR=$PWD
PGBIN=/usr/lib/postgresql/15/bin
PGPORT=55432
PGDATA=$DIR/data/pg
# The postgres user must reach the cluster; if this checkout's path is closed to it, use /tmp.
runuser -u postgres -- test -x "$DIR" 2>/dev/null || PGDATA=/tmp/casacomodo-pg-$(echo "$DIR" | md5sum | cut -c1-8)
pg() { (cd / && runuser -u postgres -- "$PGBIN/$@"); }
psql_() { PGOPTIONS='-c client_min_messages=warning' "$PGBIN/psql" -h 127.0.0.1 -p $PGPORT -U postgres -v ON_ERROR_STOP=1 -qAt "$@"; }

# 1. packages
if [ "$(dpkg-query -W -f='${db:Status-Abbrev}\n' postgresql-15 postgresql-15-postgis-3 2>/dev/null | grep -c '^ii')" != 2 ]; then
  export DEBIAN_FRONTEND=noninteractive
  APT="apt-get -o DPkg::Lock::Timeout=900"
  apt-cache show postgresql-15-postgis-3 >/dev/null 2>&1 || $APT update
  $APT install -y postgresql-15 postgresql-15-postgis-3
fi
[ -d node_modules ] || npm ci --no-audit --no-fund

# 2. postgres cluster (throwaway, trust auth, loopback only)
if [ ! -f "$PGDATA/PG_VERSION" ]; then
  rm -rf "$PGDATA"
  mkdir -p "$PGDATA"
  chown postgres:postgres "$PGDATA"
  chmod 700 "$PGDATA"
  pg initdb -D "$PGDATA" -U postgres -A trust -E UTF8 --no-locale >/dev/null
  printf "port = $PGPORT\nlisten_addresses = '127.0.0.1'\nunix_socket_directories = ''\nfsync = off\nsynchronous_commit = off\nfull_page_writes = off\n" >> "$PGDATA/postgresql.conf"
fi
pg pg_ctl -D "$PGDATA" status >/dev/null 2>&1 || pg pg_ctl -D "$PGDATA" -l "$PGDATA/postgres.log" -w start >/dev/null

# 3. stop a running server, then a fresh database
bash "$DIR/stop.sh" --server-only
psql_ -d postgres -c 'DROP DATABASE IF EXISTS casacomodo WITH (FORCE)' -c 'CREATE DATABASE casacomodo'
psql_ -d casacomodo -c 'CREATE EXTENSION IF NOT EXISTS postgis'
rm -rf files

# 4. parse-server in the background, all output to server.log
nohup node index.js > server.log 2>&1 < /dev/null &
echo $! > server.pid
for i in $(seq 120); do
  curl -sf http://127.0.0.1:1337/parse/health >/dev/null && break
  kill -0 "$(cat server.pid)" 2>/dev/null || { tail -20 server.log; echo "start.sh: server died" >&2; exit 1; }
  sleep 0.5
done
curl -sf http://127.0.0.1:1337/parse/health >/dev/null || { tail -20 server.log; echo "start.sh: no health" >&2; exit 1; }

# 5. seed
node seed.js
psql_ -d casacomodo -c 'ANALYZE' # row-count estimates (count without where) match the seed
echo "start.sh: backend up at http://127.0.0.1:1337/parse (log: $DIR/server.log)"
