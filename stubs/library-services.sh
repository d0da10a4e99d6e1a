#!/usr/bin/env bash
# Starts, on loopback only, what the com.dalrodor.wyvern library's tests and example need:
# MariaDB (datadir under /tmp/wyvern-lib) with the database, a password user and
# src/main/resources/schema.sql loaded; Redis; and the plain stand-ins in stubs/library/ for the
# Steam Web API, Apple's token endpoint, Google Cloud Storage and the GCP metadata server.
# Needs the Debian packages mariadb-server, redis-server, python3 and openssl; runs as root.
# Run it or source it; a second run reuses whatever is already up. When sourced it exports the
# non-secret settings (hosts, ports, database, user, stand-in URLs, key file path). It prints
# and exports no password or key: MYSQL_PASSWORD and WYVERN_STEAM_PUBLISHER_API_KEY are read
# from the environment if set, else the local test values that pom.xml gives the tests.

wyvern_lib_services() (
    set -euo pipefail
    local here root state sock
    here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
    root="$(dirname "$here")"
    state="$WYVERN_LIB_STATE"
    sock="$state/mysql/mysqld.sock"
    mkdir -p "$state"

    port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
    wait_port() {
        local i
        for i in $(seq 1 100); do port_open "$1" && return 0; sleep 0.2; done
        echo "library-services: nothing answers on 127.0.0.1:$1" >&2; return 1
    }

    # MariaDB
    if ! mariadb-admin --host=localhost --protocol=socket --socket="$sock" ping >/dev/null 2>&1; then
        if [ ! -d "$state/mysql/data/mysql" ]; then
            mkdir -p "$state/mysql/data"
            chown -R mysql:mysql "$state/mysql"
            mariadb-install-db --no-defaults --user=mysql --datadir="$state/mysql/data" --skip-test-db \
                --auth-root-authentication-method=socket >"$state/mysql/install.log" 2>&1
        fi
        chown -R mysql:mysql "$state/mysql"
        setsid nohup mariadbd --no-defaults --user=mysql --datadir="$state/mysql/data" \
            --socket="$sock" --pid-file="$state/mysql/mysqld.pid" --bind-address=127.0.0.1 \
            --port="$MYSQL_PORT" --log-error="$state/mysql/error.log" </dev/null >/dev/null 2>&1 &
        local i
        for i in $(seq 1 150); do
            mariadb-admin --host=localhost --protocol=socket --socket="$sock" ping >/dev/null 2>&1 && break; sleep 0.2
        done
        mariadb-admin --host=localhost --protocol=socket --socket="$sock" ping >/dev/null 2>&1 \
            || { echo "library-services: MariaDB did not start, see $state/mysql/error.log" >&2; exit 1; }
    fi
    local user_sql="" h
    for h in localhost 127.0.0.1; do
        user_sql+="CREATE USER IF NOT EXISTS '$MYSQL_USER'@'$h';"
        user_sql+="ALTER USER '$MYSQL_USER'@'$h' IDENTIFIED BY '${MYSQL_PASSWORD:-wyvern-local-test}';"
        user_sql+="GRANT ALL ON \`$MYSQL_DATABASE\`.* TO '$MYSQL_USER'@'$h';"
    done
    mariadb --host=localhost --protocol=socket --socket="$sock" -uroot <<SQL
CREATE DATABASE IF NOT EXISTS \`$MYSQL_DATABASE\` CHARACTER SET utf8mb4;
$user_sql
SQL
    mariadb --host=localhost --protocol=socket --socket="$sock" -uroot "$MYSQL_DATABASE" <"$root/src/main/resources/schema.sql"

    # Redis
    if ! redis-cli -h 127.0.0.1 -p "$REDIS_PORT" ping >/dev/null 2>&1; then
        redis-server --bind 127.0.0.1 --port "$REDIS_PORT" --daemonize yes --dir "$state" \
            --pidfile "$state/redis.pid" --logfile "$state/redis.log" --save "" --appendonly no
        wait_port "$REDIS_PORT"
    fi

    # Apple signing key for the client secret (the stand-in gets only the public half)
    if [ ! -s "$WYVERN_APPLE_PRIVATE_KEY_FILE" ]; then
        (umask 077; openssl genpkey -algorithm EC -pkeyopt ec_paramgen_curve:P-256 \
            -out "$WYVERN_APPLE_PRIVATE_KEY_FILE" 2>/dev/null)
    fi
    openssl pkey -in "$WYVERN_APPLE_PRIVATE_KEY_FILE" -pubout -out "$state/apple-key.pub.pem" 2>/dev/null

    # Stand-ins
    start_stand_in() {
        local name="$1" port="$2"; shift 2
        port_open "$port" && return 0
        setsid nohup python3 "$here/library/$name.py" --port "$port" "$@" \
            </dev/null >"$state/$name.log" 2>&1 &
        echo $! >"$state/$name.pid"
        wait_port "$port"
    }
    start_stand_in steam_web_api "$WYVERN_STAND_IN_STEAM_PORT" \
        --key "${WYVERN_STEAM_PUBLISHER_API_KEY:-local-steam-key}"
    start_stand_in apple_token "$WYVERN_STAND_IN_APPLE_PORT" --client-id YOUR_APPLE_CLIENT_ID \
        --team-id "$WYVERN_APPLE_TEAM_ID" --key-id "$WYVERN_APPLE_KEY_ID" \
        --public-key "$state/apple-key.pub.pem"
    start_stand_in gcs "$WYVERN_STAND_IN_GCS_PORT" --root "$state/gcs"
    start_stand_in gcp_metadata "$WYVERN_STAND_IN_METADATA_PORT" --project-id "$GOOGLE_CLOUD_PROJECT"
    echo "library-services: MariaDB 127.0.0.1:$MYSQL_PORT, Redis 127.0.0.1:$REDIS_PORT, stand-ins" \
        "$WYVERN_STAND_IN_STEAM_PORT-$WYVERN_STAND_IN_METADATA_PORT up (state in $state)"
)

export WYVERN_LIB_STATE="${WYVERN_LIB_STATE:-/tmp/wyvern-lib}"
export MYSQL_HOST=127.0.0.1 MYSQL_PORT="${MYSQL_PORT:-3306}"
export MYSQL_DATABASE="${MYSQL_DATABASE:-wyvern}" MYSQL_USER="${MYSQL_USER:-wyvern}"
export REDIS_HOST=127.0.0.1 REDIS_PORT="${REDIS_PORT:-6379}"
export WYVERN_STAND_IN_STEAM_PORT=18081 WYVERN_STAND_IN_APPLE_PORT=18082
export WYVERN_STAND_IN_GCS_PORT=18083 WYVERN_STAND_IN_METADATA_PORT=18084
export WYVERN_STEAM_API_URL="http://127.0.0.1:$WYVERN_STAND_IN_STEAM_PORT"
export WYVERN_APPLE_AUTH_URL="http://127.0.0.1:$WYVERN_STAND_IN_APPLE_PORT/auth/token"
export WYVERN_GCS_HOST="http://127.0.0.1:$WYVERN_STAND_IN_GCS_PORT"
export GCE_METADATA_HOST="127.0.0.1:$WYVERN_STAND_IN_METADATA_PORT"
export GOOGLE_CLOUD_PROJECT="${GOOGLE_CLOUD_PROJECT:-wyvern-local}"
export WYVERN_APPLE_TEAM_ID="${WYVERN_APPLE_TEAM_ID:-LOCALTEAM1}" WYVERN_APPLE_KEY_ID="${WYVERN_APPLE_KEY_ID:-LOCALKEY01}"
export WYVERN_APPLE_PRIVATE_KEY_FILE="$WYVERN_LIB_STATE/apple-key.p8"

if [ "${BASH_SOURCE[0]}" = "$0" ]; then
    wyvern_lib_services
else
    wyvern_lib_services || return 1
fi
