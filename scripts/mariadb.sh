#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when it is missing, starts it, and creates the
# database `backend` with user `backend` (password `backend`) on localhost:3306.
# Safe to run again.
set -euo pipefail

SUDO=""
if [ "$(id -u)" -ne 0 ]; then
    SUDO="sudo"
fi

if ! command -v mariadbd >/dev/null 2>&1 && [ ! -x /usr/sbin/mariadbd ]; then
    $SUDO apt-get update
    DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y mariadb-server
fi

if ! $SUDO mariadb-admin ping >/dev/null 2>&1; then
    $SUDO service mariadb start
fi

for i in $(seq 1 30); do
    if $SUDO mariadb-admin ping >/dev/null 2>&1; then
        break
    fi
    sleep 1
done

$SUDO mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS backend CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'backend'@'localhost' IDENTIFIED BY 'backend';
CREATE USER IF NOT EXISTS 'backend'@'127.0.0.1' IDENTIFIED BY 'backend';
GRANT ALL PRIVILEGES ON backend.* TO 'backend'@'localhost';
GRANT ALL PRIVILEGES ON backend.* TO 'backend'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
