/*
 * Groups one entry's header, event type and changed rows; RowDataChangeAdapter dispatches every
 * row in it by that single event type.
 */
package cn.telrilio.pushserver.subscriber;

import com.alibaba.otter.canal.protocol.CanalEntry;

import java.util.List;

public class UpdateContext {
    public CanalEntry.Header meta;
    public List<CanalEntry.RowData> datas;
    public CanalEntry.EventType event;

    public UpdateContext(CanalEntry.Header meta, CanalEntry.EventType event, List<CanalEntry.RowData> datas) {
        this.meta = meta;
        this.datas = datas;
        this.event = event;
    }
}
