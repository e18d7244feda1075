/*
 * Periodically checks the heartbeat counters of registered clients on a single scheduled thread.
 * On each check it reports every client's mark and shocks any client whose heartbeat has not
 * advanced since the previous check. Clients are registered with lookAfter, the period can be set
 * with setCycle, and start then schedules run.
 */
package cn.telrilio.pushserver.subscriber;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CanalClientHBDoctor implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(CanalClientHBDoctor.class);
    /**
     * Last heartbeat seen per client; null means none was recorded yet, so the next check only
     * records it.
     */
    private Map<CanalClient, Long> clients = new HashMap<>();
    private ScheduledExecutorService schedule = Executors.newSingleThreadScheduledExecutor();
    private CanalStateReport report;

    void setCycle(long cycle, TimeUnit unit) {
        this.cycle = cycle;
        this.unit = unit;
    }

    private long cycle = 10;
    private TimeUnit unit = TimeUnit.SECONDS;

    void lookAfter(CanalClient client, CanalStateReport report) {
        // One report is shared by all clients, so the report from the latest call wins.
        this.report = report;
        AtomicLong hb = client.getHb();
        if (hb == null) {
            clients.put(client, null);
        } else {
            clients.put(client, hb.get());
        }
    }

    void start() {
        // The first check runs one cycle after start, and calling setCycle afterwards has no
        // effect.
        schedule.scheduleAtFixedRate(this, cycle, cycle, unit);
    }

    @Override
    public void run() {
        logger.debug("run");
        // An exception escaping run would stop all later fixed-rate runs, so errors are logged
        // here instead.
        try {
            for (Map.Entry<CanalClient, Long> entry : clients.entrySet()) {
                CanalClient cli = entry.getKey();
                if (this.report != null) {
                    report.reportState(cli.getName(), cli.getMark().get());
                }
                if (cli.getHb() == null) {
                    continue;
                }
                // 心跳未增长则唤醒客户端，否则记录最新心跳
                if (entry.getValue() != null && cli.getHb().get() <= entry.getValue()) {
                    // For example, a stored 5 and a current 5 trigger a shock; a current 7 instead
                    // stores 7 for the next check.
                    cli.shock();
                } else {
                    clients.put(cli, cli.getHb().get());
                }
            }
        } catch (Exception e) {
            logger.warn("{}", e);
        }
    }
}
