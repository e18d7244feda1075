package cn.telrilio.pushserver.subscriber;

import static org.junit.Assert.assertTrue;

import com.alibaba.otter.canal.protocol.CanalEntry;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

// Clients never stop: a destination serves one client per test class, a test finds its rows by tag.
abstract class ServerTestSupport {
    /**
     * Class name plus nanoTime, so each test instance gets a tag that earlier runs have not left
     * in table t.
     */
    final String tag = getClass().getSimpleName() + System.nanoTime();

    static CanalClientConfig config(String destination) {
        CanalClientConfig config = new CanalClientConfig();
        config.host = "127.0.0.1";
        config.port = 11111;
        config.username = "";
        config.password = "";
        config.destination = destination;
        return config;
    }

    static void sql(String sql, Object... values) throws Exception {
        // Opens a fresh connection per statement and closes it at once; with JDBC's default
        // autocommit each statement commits, so it reaches the binlog that canal reads.
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/subscriber", "canal", "canal")) {
            PreparedStatement statement = connection.prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 100 ms and fails the test with "timed out" once 30 seconds have passed.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(100)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    static String value(List<CanalEntry.Column> columns, String name) {
        // get() throws NoSuchElementException when the row has no column of that name.
        return columns.stream().filter(column -> column.getName().equals(name)).findFirst().get().getValue();
    }

    // Rows of one tag as "insert a", "update a>b", "delete b"; "bad" throws, "slow" waits for an interrupt.
    static class Rows implements IRowDataChange {
        final String tag;
        final List<String> got = new CopyOnWriteArrayList<>();
        /**
         * Records the thread that handled each row, so tests can check where handlers ran.
         */
        final List<Thread> threads = new CopyOnWriteArrayList<>();
        /**
         * Written by handler threads and read by the test thread, hence volatile.
         */
        volatile long executeTime;

        Rows(String tag) {
            this.tag = tag;
        }

        private void add(CanalEntry.Header meta, List<CanalEntry.Column> columns, String row) {
            // Rows of other tags, left by other tests on the shared destinations, are dropped
            // before the 'bad' and 'slow' checks.
            if (!tag.equals(value(columns, "tag"))) {
                return;
            }
            if (row.endsWith("bad")) {
                throw new IllegalStateException(row);
            }
            if (row.endsWith("slow")) {
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    // An interrupt during the sleep replaces the row text, so the test sees
                    // "interrupted" instead of "insert slow".
                    row = "interrupted";
                }
            }
            got.add(row);
            threads.add(Thread.currentThread());
            // Only rows that are recorded update executeTime, so it holds the time of the latest
            // row of this tag.
            executeTime = meta.getExecuteTime();
        }

        @Override
        public void onUpdate(CanalEntry.Header meta, List<CanalEntry.Column> before, List<CanalEntry.Column> after) {
            // The tag is checked on the after image, so an update that moves a row into this tag
            // counts and one that moves it out does not.
            add(meta, after, "update " + value(before, "val") + ">" + value(after, "val"));
        }

        @Override
        public void onInsert(CanalEntry.Header meta, List<CanalEntry.Column> rows) {
            add(meta, rows, "insert " + value(rows, "val"));
        }

        @Override
        public void onDelete(CanalEntry.Header meta, List<CanalEntry.Column> rows) {
            add(meta, rows, "delete " + value(rows, "val"));
        }
    }
}
