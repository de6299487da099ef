#!/usr/bin/env bash
# Local backend for the app's tests: PostgreSQL, Parse Server (server/) and the Branch API
# stand-in (stubs/branch-api/). Usage: scripts/services.sh start|stop|status
# Needs Debian's postgresql-15 and openssl, Node 20 with npm, and keytool. Runs as root.
# State, logs and pid files go to .services/ at the repo root.
# If something else (e.g. Debian's own cluster) already listens on 5432, it is used instead:
# the role and database are created there through the postgres user's local socket.
set -euo pipefail

ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
SVC="$ROOT/.services"
PGBIN=/usr/lib/postgresql/15/bin
PGDATA="$SVC/pgdata"
PGLOG="$SVC/postgres.log"
PGSOCK=/tmp
PARSE_URL=http://127.0.0.1:1337/parse
BRANCH_URL=https://127.0.0.1:8443
mkdir -p "$SVC"

as_postgres() { (cd / && runuser -u postgres -- "$@"); }

# The postgres user must be able to reach .services; if the repo sits where it cannot (e.g. under
# a 700 home directory), the cluster lives in postgres's home instead.
if ! as_postgres test -x "$SVC"; then
  PGDATA=/var/lib/postgresql/novenas-pgdata
  PGLOG=/var/lib/postgresql/novenas-postgres.log
fi

running() { [ -f "$SVC/$1.pid" ] && kill -0 "$(cat "$SVC/$1.pid")" 2>/dev/null; }
own_pg_running() { [ -f "$PGDATA/PG_VERSION" ] && as_postgres "$PGBIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; }
port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

wait_for() { # name, command...
  local name=$1; shift
  for _ in $(seq 1 120); do
    if "$@" >/dev/null 2>&1; then return 0; fi
    sleep 1
  done
  echo "services: $name did not come up; see $SVC/$name.log" >&2
  exit 1
}

start_postgres() {
  local admin=(psql -h "$PGSOCK")
  if own_pg_running; then
    :
  elif port_open 5432; then
    echo "services: port 5432 is already in use; using that PostgreSQL server"
    admin=(psql)
  else
    if [ ! -f "$PGDATA/PG_VERSION" ]; then
      mkdir -p "$PGDATA"
      chown postgres:postgres "$PGDATA"
      chmod 700 "$PGDATA"
      as_postgres "$PGBIN/initdb" -D "$PGDATA" -U postgres -E UTF8 --no-locale \
        --auth-local=peer --auth-host=scram-sha-256 >/dev/null
    fi
    touch "$PGLOG"
    chown postgres:postgres "$PGLOG"
    as_postgres "$PGBIN/pg_ctl" -D "$PGDATA" -l "$PGLOG" -w \
      -o "-c listen_addresses=127.0.0.1 -p 5432 -c unix_socket_directories=$PGSOCK" start >/dev/null
  fi
  # Role and database, if missing (names and password passed as psql variables).
  as_postgres "${admin[@]}" -p 5432 -U postgres -d postgres -q -v ON_ERROR_STOP=1 \
    -v db_user=novenas -v db_pass=novenas -v db_name=novenas <<'SQL'
SELECT format('CREATE ROLE %I LOGIN PASSWORD %L', :'db_user', :'db_pass')
  WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'db_user') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'db_name', :'db_user')
  WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'db_name') \gexec
SQL
}

make_cert() {
  if [ ! -f "$SVC/branch-cert.pem" ] || [ ! -f "$SVC/branch-key.pem" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=127.0.0.1" \
      -addext "subjectAltName=IP:127.0.0.1,DNS:localhost" \
      -keyout "$SVC/branch-key.pem" -out "$SVC/branch-cert.pem" 2>/dev/null
    rm -f "$SVC/truststore.jks"
  fi
  if [ ! -f "$SVC/truststore.jks" ]; then
    keytool -importcert -noprompt -alias branch-stub -file "$SVC/branch-cert.pem" \
      -keystore "$SVC/truststore.jks" -storetype JKS -storepass changeit >/dev/null 2>&1
  fi
}

start_node() { # name, script
  if running "$1"; then return 0; fi
  setsid nohup node "$2" >>"$SVC/$1.log" 2>&1 </dev/null &
  echo $! >"$SVC/$1.pid"
}

stop_node() {
  if running "$1"; then
    local pid
    pid=$(cat "$SVC/$1.pid")
    kill "$pid"
    for _ in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
  fi
  rm -f "$SVC/$1.pid"
}

case "${1:-}" in
  start)
    start_postgres
    [ -d "$ROOT/server/node_modules" ] || (cd "$ROOT/server" && npm ci --no-audit --no-fund)
    make_cert
    start_node parse "$ROOT/server/index.js"
    start_node branch "$ROOT/stubs/branch-api/index.js"
    wait_for parse curl -sf "$PARSE_URL/health"
    wait_for branch curl -sk -o /dev/null "$BRANCH_URL/links"
    node "$ROOT/server/seed.js"
    echo "services: Parse Server $PARSE_URL, Branch stand-in $BRANCH_URL, PostgreSQL 127.0.0.1:5432"
    ;;
  stop)
    stop_node parse
    stop_node branch
    if own_pg_running; then as_postgres "$PGBIN/pg_ctl" -D "$PGDATA" -w stop >/dev/null; fi
    echo "services: stopped"
    ;;
  status)
    for name in parse branch; do
      if running "$name"; then echo "$name: running"; else echo "$name: stopped"; fi
    done
    if own_pg_running || port_open 5432; then echo "postgres: running"; else echo "postgres: stopped"; fi
    ;;
  *)
    echo "usage: $0 start|stop|status" >&2
    exit 2
    ;;
esac
