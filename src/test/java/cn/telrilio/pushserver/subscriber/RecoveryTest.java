/*
 * Checks recovery in two ways. A handler stuck on a 'slow' row must be interrupted by mon, which
 * runs every two seconds, after which rows flow again and the reported mark catches up. A worker
 * whose first task throws must still run later tasks.
 */
package cn.telrilio.pushserver.subscriber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class RecoveryTest extends ServerTestSupport {
    @Test
    public void monReportsTheMarkAndShocksABlockedClient() throws Exception {
        Rows rows = new Rows(tag);
        Map<String, Long> marks = new ConcurrentHashMap<>();
        Subscriber.build(config("example"), rows).mon(2, TimeUnit.SECONDS, marks::put);
        sql("INSERT INTO t (tag, val) VALUES (?, 'slow')", tag);
        // Rows sleeps a minute on 'slow', so only an interrupt sent through mon can get the client
        // moving again within await's 30 seconds.
        await(() -> rows.got.contains("interrupted"));
        sql("INSERT INTO t (tag, val) VALUES (?, 'a')", tag);
        await(() -> rows.got.contains("insert a"));
        // The reported mark must equal the execute time of the last row that Rows recorded.
        await(() -> marks.get("example-127.0.0.1:11111") == rows.executeTime);
    }

    @Test
    public void workerGoesOnAfterATaskFails() throws Exception {
        Rows rows = new Rows(tag);
        RowDataChangeAdapter adapter = new RowDataChangeAdapter(rows);
        AtomicInteger calls = new AtomicInteger();
        Subscriber.buildAsync(config("example2"), contexts -> {
            // Only the first call throws; later calls go through the adapter, so 'insert b' shows
            // that the worker thread survived.
            if (calls.getAndIncrement() == 0) {
                throw new IllegalStateException("first task fails");
            }
            adapter.onDone(contexts);
        }, 1);
        sql("INSERT INTO t (tag, val) VALUES (?, 'a')", tag);
        await(() -> calls.get() > 0);
        sql("INSERT INTO t (tag, val) VALUES (?, 'b')", tag);
        await(() -> rows.got.contains("insert b"));
    }
}
