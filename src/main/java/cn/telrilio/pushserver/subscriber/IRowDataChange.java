/*
 * Per-row callbacks for deleted, inserted and updated rows, each given the entry header and column
 * lists.
 */
package cn.telrilio.pushserver.subscriber;

import com.alibaba.otter.canal.protocol.CanalEntry;

import java.util.List;

public interface IRowDataChange {
    void onUpdate(CanalEntry.Header meta, List<CanalEntry.Column> before, List<CanalEntry.Column> after);
    void onInsert(CanalEntry.Header meta, List<CanalEntry.Column> rows);
    void onDelete(CanalEntry.Header meta, List<CanalEntry.Column> rows);
}
