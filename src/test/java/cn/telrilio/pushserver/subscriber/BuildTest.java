/*
 * Runs both handler kinds against live inserts, updates and deletes: a row handler sees one string
 * per row of its tag in statement order, and a batch handler sees one context per statement
 * holding all of its rows.
 */
package cn.telrilio.pushserver.subscriber;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class BuildTest extends ServerTestSupport {
    @Test
    public void rowHandlerGetsEachRowInOrderAndGoesOnAfterAnException() throws Exception {
        Rows rows = new Rows(tag);
        Subscriber.build(config("example"), rows);
        // The 'bad' row throws in Rows, yet the 'a' row of the same insert and the later
        // statements still arrive, so 'bad' never appears in got.
        sql("INSERT INTO t (tag, val) VALUES (?, 'bad'), (?, 'a')", tag, tag);
        sql("UPDATE t SET val = 'b' WHERE tag = ? AND val = 'a'", tag);
        sql("DELETE FROM t WHERE tag = ? AND val = 'b'", tag);
        await(() -> rows.got.size() == 3);
        assertEquals(Arrays.asList("insert a", "update a>b", "delete b"), rows.got);
    }

    @Test
    public void batchHandlerGetsOneContextPerEntry() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        // This handler bypasses Rows, so it finds its own rows by looking for the tag in the row
        // data's text; the two-row insert and the delete each give one context with two rows.
        Subscriber.build(config("example2"), contexts -> contexts.stream()
                .filter(context -> context.datas.toString().contains(tag))
                .forEach(context -> got.add(context.meta.getTableName() + " " + context.event + " " + context.datas.size())));
        sql("INSERT INTO t (tag, val) VALUES (?, 'a'), (?, 'b')", tag, tag);
        sql("UPDATE t SET val = 'c' WHERE tag = ? AND val = 'a'", tag);
        sql("DELETE FROM t WHERE tag = ?", tag);
        await(() -> got.size() == 3);
        assertEquals(Arrays.asList("t INSERT 2", "t UPDATE 1", "t DELETE 2"), got);
    }
}
