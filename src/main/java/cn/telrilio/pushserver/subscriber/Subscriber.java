/*
 * Builds canal clients from configuration, wires each one to a connector, a batch handler and a
 * name, and starts it. buildAsync gives all clients of one call a shared bounded task queue
 * drained by one worker thread, so handler work from every client runs serially. build creates a
 * single client without a queue. mon attaches a heartbeat watcher to the clients collected so far,
 * and addAll merges in the clients of another Subscriber.
 */
package cn.telrilio.pushserver.subscriber;

import com.alibaba.otter.canal.client.CanalConnector;
import com.alibaba.otter.canal.client.CanalConnectors;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Subscriber {
    private static final Logger logger = LoggerFactory.getLogger(Subscriber.class);

    /**
     * Clients started by the factory methods; mon only watches the clients present when it is
     * called.
     */
    List<CanalClient> clients = new ArrayList<>();

    Subscriber() {

    }

    /**
     * Each call creates its own watcher and scheduler thread, and clients added later with addAll
     * are not watched by it.
     */
    public Subscriber mon(long cycle, TimeUnit unit, CanalStateReport report) {
        CanalClientHBDoctor doctor = new CanalClientHBDoctor();
        for (CanalClient client : clients) {
            doctor.lookAfter(client, report);
        }
        doctor.setCycle(cycle, unit);
        doctor.start();
        return this;
    }

    public void addAll(Subscriber sub) {
        clients.addAll(sub.clients);
    }

    /**
     * IRowDataChange handlers are wrapped in RowDataChangeAdapter, so every overload ends in a
     * version taking IRowDataBatchUpdate.
     */
    public static Subscriber buildAsync(CanalClientConfig config, IRowDataChange handler, int maxQueueSize) {
        return buildAsync(config, new RowDataChangeAdapter(handler), maxQueueSize);
    }

    public static Subscriber buildAsync(CanalClientConfig config, IRowDataBatchUpdate handler, int maxQueueSize) {
        List<CanalClientConfig> configs = new ArrayList<>();
        configs.add(config);
        return buildAsync(configs, handler, maxQueueSize);
    }

    public static Subscriber buildAsync(List<CanalClientConfig> configs, IRowDataChange handler, int maxQueueSize) {
        return buildAsync(configs, new RowDataChangeAdapter(handler), maxQueueSize);
    }

    public static Subscriber buildAsync(List<CanalClientConfig> configs, IRowDataBatchUpdate handler, int maxQueueSize) {
        Subscriber sub = new Subscriber();
        // One queue serves all configs, and its capacity must be positive or ArrayBlockingQueue
        // throws IllegalArgumentException.
        ArrayBlockingQueue<Runnable> runQueue = new ArrayBlockingQueue<>(maxQueueSize);
        for (CanalClientConfig config : configs) {
            // The name is destination-host:port; for example, destination example, host db1 and
            // port 11111 give example-db1:11111.
            String name = config.destination + "-" + config.host + ":" + config.port;
            CanalConnector connector = CanalConnectors.newSingleConnector(
                    new InetSocketAddress(config.host, config.port),
                    config.destination, config.username, config.password);
            CanalClient client = new CanalClient(config.destination);
            client.setConnector(connector);
            client.setChangeHandler(handler);
            client.setRunQueue(runQueue);
            client.setName(name);
            client.start();
            sub.clients.add(client);
        }
        // With no configs, no worker thread is started and the Subscriber has no clients.
        if (configs.isEmpty()) {
            return sub;
        }
        // 单线程依次执行所有客户端放入队列的任务
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Tasks run one at a time in queue order. An exception from a task is logged
                    // and the next task runs; an interrupt while waiting leaves the loop.
                    while (true) {
                        // take blocks until some client queues a task.
                        Runnable task = runQueue.take();
                        try {
                            task.run();
                        } catch (Exception e) {
                            logger.warn("{}", e);
                        }
                    }
                } catch (Exception e) {
                    logger.warn("{}", e);
                }
            }
        });
        thread.start();
        return sub;
    }

    public static Subscriber build(CanalClientConfig config, IRowDataChange handler) {
        return build(config, new RowDataChangeAdapter(handler));
    }

    /**
     * Unlike buildAsync, no run queue is set on the client.
     */
    public static Subscriber build(CanalClientConfig config, IRowDataBatchUpdate handler) {
        Subscriber sub = new Subscriber();
        String name = config.destination + "-" + config.host + ":" + config.port;
        CanalConnector connector = CanalConnectors.newSingleConnector(
                new InetSocketAddress(config.host, config.port),
                config.destination, config.username, config.password);
        CanalClient client = new CanalClient(config.destination);
        client.setConnector(connector);
        client.setChangeHandler(handler);
        client.setName(name);
        client.start();
        sub.clients.add(client);
        return sub;
    }
}
