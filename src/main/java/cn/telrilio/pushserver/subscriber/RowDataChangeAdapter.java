/*
 * Turns batch callbacks into per-row calls on an IRowDataChange, choosing the column lists by each
 * context's event type.
 */
package cn.telrilio.pushserver.subscriber;

import com.alibaba.otter.canal.protocol.CanalEntry;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RowDataChangeAdapter implements IRowDataBatchUpdate {
    private static final Logger logger = LoggerFactory.getLogger(RowDataChangeAdapter.class);
    private final IRowDataChange change;

    public RowDataChangeAdapter(IRowDataChange change) {
        this.change = change;
    }

    @Override
    public void onDone(List<UpdateContext> updateContexts) {
        // Contexts and rows are handled in list order, and events other than DELETE, INSERT and
        // UPDATE call nothing.
        for (UpdateContext context : updateContexts) {
            for (CanalEntry.RowData rowData : context.datas) {
                // The try wraps each row, so a handler exception is logged and the remaining rows
                // and contexts still run.
                try {
                    if (context.event == CanalEntry.EventType.DELETE) {
                        change.onDelete(context.meta, rowData.getBeforeColumnsList());
                        continue;
                    }
                    if (context.event == CanalEntry.EventType.INSERT) {
                        change.onInsert(context.meta, rowData.getAfterColumnsList());
                        continue;
                    }
                    if (context.event == CanalEntry.EventType.UPDATE) {
                        change.onUpdate(context.meta, rowData.getBeforeColumnsList(), rowData.getAfterColumnsList());
                    }
                } catch (Exception e) {
                    logger.warn("{}", e);
                }
            }
        }
    }
}
