#!/usr/bin/env bash
# Loads the stand-in data server (server.sql beside this file) into the local MariaDB as root.
set -e
mariadb -h 127.0.0.1 -P 3306 -u root < "$(dirname "$0")/server.sql"
