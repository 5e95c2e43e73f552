#!/usr/bin/env bash
# Starts the local backend stand-in for the app's hosted Parse backend: PostgreSQL 15 + PostGIS,
# a real Parse Server (index.js) on http://localhost:1337/parse, then loads the seed data (seed.js).
# Safe to run twice: it only starts what is not running, and the seed loader resets the seeded data.
set -euo pipefail
cd "$(dirname "$0")"

LOG=${AUDIA_PARSE_LOG:-/tmp/audia-parse-server.log}
PIDFILE=${AUDIA_PARSE_PID:-/tmp/audia-parse-server.pid}
HEALTH=http://localhost:1337/parse/health

pg_psql() { PGOPTIONS='-c client_min_messages=warning' runuser -u postgres -- psql -v ON_ERROR_STOP=1 -tAq "$@"; }

if ! command -v pg_ctlcluster >/dev/null || [ ! -f /usr/share/postgresql/15/extension/postgis.control ]; then
  apt-get install -y postgresql postgresql-15-postgis-3
fi
if ! pg_lsclusters -h | grep -q '^15 *main .*online'; then
  pg_ctlcluster 15 main start
fi
if [ "$(pg_psql -c "SELECT 1 FROM pg_roles WHERE rolname='audia'")" != 1 ]; then
  pg_psql -c "CREATE ROLE audia LOGIN PASSWORD 'audia'"
fi
if [ "$(pg_psql -c "SELECT 1 FROM pg_database WHERE datname='audia'")" != 1 ]; then
  pg_psql -c "CREATE DATABASE audia OWNER audia"
fi
pg_psql -d audia -c "CREATE EXTENSION IF NOT EXISTS postgis"

[ -d node_modules ] || npm ci

if ! curl -sf "$HEALTH" >/dev/null; then
  nohup node index.js >"$LOG" 2>&1 </dev/null &
  echo $! >"$PIDFILE"
  for _ in $(seq 1 60); do
    curl -sf "$HEALTH" >/dev/null && break
    sleep 1
  done
  if ! curl -sf "$HEALTH" >/dev/null; then
    echo "Parse Server did not answer at $HEALTH within 60 s; see $LOG" >&2
    tail -n 30 "$LOG" >&2 || true
    exit 1
  fi
fi

node seed.js
echo "Parse Server ready at http://localhost:1337/parse (log $LOG, pid file $PIDFILE)"
