#!/bin/bash
# start|stop: Debian's MariaDB on 127.0.0.1:3306 (row binlog, user canal, table subscriber.t), then
# the real canal server through CanalServerLauncher on 127.0.0.1:11111.
set -e
cd "$(dirname "$0")"
RUN=$PWD/target/run
wait_for() { until eval "$2" 2>/dev/null; do kill -0 "$(cat $RUN/$1.pid)" || exit 1; sleep 1; done; }
case "$1" in
start)
    rm -rf $RUN && mkdir -p $RUN/db
    mariadb-install-db --no-defaults --skip-test-db --user="$(id -un)" --datadir=$RUN/db >$RUN/db.log
    mariadbd --no-defaults --user="$(id -un)" --datadir=$RUN/db --socket=$RUN/sock --bind-address=127.0.0.1 \
        --port=3306 --server-id=1 --log-bin=binlog --binlog-format=ROW --binlog-annotate-row-events=OFF >>$RUN/db.log 2>&1 &
    echo $! >$RUN/db.pid
    wait_for db "mariadb --socket=$RUN/sock -e 'SELECT 1' >/dev/null"
    mariadb --socket=$RUN/sock <<'SQL'
CREATE USER canal@'%' IDENTIFIED BY 'canal';
GRANT SELECT, REPLICATION SLAVE, REPLICATION CLIENT ON *.* TO canal@'%';
CREATE DATABASE subscriber;
GRANT ALL ON subscriber.* TO canal@'%';
CREATE TABLE subscriber.t (id BIGINT AUTO_INCREMENT PRIMARY KEY, tag VARCHAR(64), val VARCHAR(64));
SQL
    mvn -q compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.mainClass=CanalServerLauncher >$RUN/canal.log 2>&1 &
    echo $! >$RUN/canal.pid
    wait_for canal "(exec 3<>/dev/tcp/127.0.0.1/11111)" ;;
stop)
    kill $(cat $RUN/canal.pid $RUN/db.pid) 2>/dev/null || true ;;
esac
