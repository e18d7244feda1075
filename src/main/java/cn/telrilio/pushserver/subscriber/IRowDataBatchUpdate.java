/*
 * Receives a batch of row-change contexts from a client in one call.
 */
package cn.telrilio.pushserver.subscriber;

import java.util.List;

public interface IRowDataBatchUpdate {
    void onDone(List<UpdateContext> updateContexts);
}
