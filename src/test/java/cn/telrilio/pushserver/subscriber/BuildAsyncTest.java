/*
 * Checks that buildAsync with two destinations and one worker runs the row handler for both
 * clients on a single thread that is not a client thread, so one insert arrives twice.
 */
package cn.telrilio.pushserver.subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class BuildAsyncTest extends ServerTestSupport {
    @Test
    public void rowsOfEveryClientRunOnTheOneWorkerThread() throws Exception {
        Rows rows = new Rows(tag);
        Subscriber.buildAsync(Arrays.asList(config("example"), config("example2")), rows, 1);
        sql("INSERT INTO t (tag, val) VALUES (?, 'a')", tag);
        await(() -> rows.got.size() == 2);
        assertEquals(Arrays.asList("insert a", "insert a"), rows.got);
        assertEquals(1, new HashSet<>(rows.threads).size());
        assertFalse(rows.threads.get(0) instanceof CanalClient);
    }
}
