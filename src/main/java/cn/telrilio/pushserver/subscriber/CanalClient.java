/*
 * Each instance owns one canal connector on its own thread. run connects, subscribes and rolls
 * back, then loops: it fetches a batch without acking it, builds the context list, and passes it
 * to the change handler either inline or as a queued task. It then records the last execute time
 * in mark and acks the batch. The connector and the change handler have to be set before start,
 * because run uses them without a null check. hb and mark are the state read from outside, and
 * shock interrupts the thread so the catch block disconnects and the outer loop starts over.
 */
package cn.telrilio.pushserver.subscriber;

import com.alibaba.otter.canal.client.CanalConnector;
import com.alibaba.otter.canal.protocol.CanalEntry;
import com.alibaba.otter.canal.protocol.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The thread behind one canal connection: hands one UpdateContext per row-data entry of each batch to
 * the handler, directly or as a task through the run queue, and reconnects after any failure.
 */
public class CanalClient extends Thread {
    private static final Logger logger = LoggerFactory.getLogger(CanalClient.class);
    private final String destination;
    private CanalConnector connector;
    private IRowDataBatchUpdate changeHandler;
    private ArrayBlockingQueue<Runnable> runQueue;
    /**
     * Counts fetch attempts, empty ones included, so a reader that sees the same value twice knows
     * the loop is held up in a fetch, a put or a handler call.
     */
    private final AtomicLong hb = new AtomicLong();
    /**
     * Execute time of the last context of the latest batch handed over; with a run queue it is set
     * when the task is queued, not when it runs, and it stays zero before the first batch.
     */
    private final AtomicLong mark = new AtomicLong();

    public CanalClient(String destination) {
        this.destination = destination;
    }

    public void setConnector(CanalConnector connector) {
        this.connector = connector;
    }

    public void setChangeHandler(IRowDataBatchUpdate changeHandler) {
        this.changeHandler = changeHandler;
    }

    public void setRunQueue(ArrayBlockingQueue<Runnable> runQueue) {
        this.runQueue = runQueue;
    }

    public AtomicLong getHb() {
        return hb;
    }

    public AtomicLong getMark() {
        return mark;
    }

    // Ends a stuck fetch, put or pause; the client then reconnects.
    public void shock() {
        interrupt();
    }

    @Override
    public void run() {
        while (true) {
            try {
                connector.connect();
                connector.subscribe();
                // Batches fetched but not acked before come again.
                connector.rollback();
                while (true) {
                    hb.incrementAndGet();
                    // Fetches up to 1000 entries, waiting at most one second; an id of -1 is an
                    // empty batch, which is skipped without an ack.
                    Message message = connector.getWithoutAck(1000, 1000L, TimeUnit.MILLISECONDS);
                    if (message.getId() == -1) {
                        continue;
                    }
                    List<UpdateContext> contexts = new ArrayList<>();
                    for (CanalEntry.Entry entry : message.getEntries()) {
                        if (entry.getEntryType() == CanalEntry.EntryType.ROWDATA) {
                            // A parse failure throws into the catch block, so the batch stays
                            // unacked and the rollback after reconnecting delivers it again.
                            CanalEntry.RowChange change = CanalEntry.RowChange.parseFrom(entry.getStoreValue());
                            contexts.add(new UpdateContext(entry.getHeader(), change.getEventType(), change.getRowDatasList()));
                        }
                    }
                    if (!contexts.isEmpty()) {
                        if (runQueue == null) {
                            // An exception from the handler here skips the ack, so after
                            // reconnecting the rollback brings the same batch back.
                            changeHandler.onDone(contexts);
                        } else {
                            // put blocks while the queue is full; an interrupt from shock ends the
                            // wait with an exception.
                            runQueue.put(() -> changeHandler.onDone(contexts));
                        }
                        mark.set(contexts.get(contexts.size() - 1).meta.getExecuteTime());
                    }
                    connector.ack(message.getId());
                }
            } catch (Exception e) {
                logger.warn("{} ({}) failed, reconnecting", getName(), destination, e);
                try {
                    connector.disconnect();
                } catch (Exception ignored) {
                }
                // Clears the interrupt flag that shock may have set, so the sleep and the next
                // connect are not cut short.
                Thread.interrupted();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }
}
