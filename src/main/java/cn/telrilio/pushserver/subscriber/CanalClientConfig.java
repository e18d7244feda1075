/*
 * Connection settings for one canal server and instance, read by the Subscriber factory methods.
 */
package cn.telrilio.pushserver.subscriber;

public class CanalClientConfig {
    public String host;
    public int port;
    public String username;
    public String password;
    public String destination; //对应canal.instance.destination
    public String standby;
}
