/*
 * Checks that after addAll merges a second subscriber into the first, a single mon call on the
 * first reports the clients of both destinations, each named destination-host:port.
 */
package cn.telrilio.pushserver.subscriber;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AddAllTest extends ServerTestSupport {
    @Test
    public void oneMonReportsTheClientsOfBoth() throws Exception {
        Rows rows = new Rows(tag);
        Subscriber subscriber = Subscriber.build(config("example"), rows);
        subscriber.addAll(Subscriber.build(config("example2"), rows));
        Set<String> names = ConcurrentHashMap.newKeySet();
        subscriber.mon(1, TimeUnit.SECONDS, (client, mark) -> names.add(client));
        await(() -> names.contains("example-127.0.0.1:11111") && names.contains("example2-127.0.0.1:11111"));
    }
}
