/*
 * Callback receiving each watched client's name and mark on every heartbeat check.
 */
package cn.telrilio.pushserver.subscriber;

public interface CanalStateReport {
    //client 客户端关注的canal实例的名称,每个canal实例都应该有一个独立的名称，mark 整个主备集群的状态标记
    void reportState(String client, long mark);
}
