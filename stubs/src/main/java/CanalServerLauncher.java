// Stand-in for canal's deployer (not served): the real canal server on loopback, destinations example
// and example2 reading the MariaDB of servers.sh. Properties: canal.port, db.host, db.port.

import com.alibaba.otter.canal.instance.manager.CanalInstanceWithManager;
import com.alibaba.otter.canal.instance.manager.model.Canal;
import com.alibaba.otter.canal.instance.manager.model.CanalParameter;
import com.alibaba.otter.canal.server.embedded.CanalServerWithEmbedded;
import com.alibaba.otter.canal.server.netty.CanalServerWithNetty;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Builds each instance in code with login canal/canal, slave ids 1001 and 1002 and positions kept
 * in memory, where canal's own deployer reads such settings from its properties files.
 */
public class CanalServerLauncher {
    public static void main(String[] args) {
        List<String> destinations = Arrays.asList("example", "example2");
        CanalServerWithEmbedded embedded = CanalServerWithEmbedded.instance();
        embedded.setCanalInstanceGenerator(destination -> {
            CanalParameter parameter = new CanalParameter();
            parameter.setDbAddresses(Collections.singletonList(new InetSocketAddress(
                    System.getProperty("db.host", "127.0.0.1"), Integer.getInteger("db.port", 3306))));
            parameter.setDbUsername("canal");
            parameter.setDbPassword("canal");
            // Each instance is a replica with an id of its own.
            long id = 1 + destinations.indexOf(destination);
            parameter.setSlaveId(1000 + id);
            parameter.setIndexMode(CanalParameter.IndexMode.MEMORY);
            Canal canal = new Canal();
            canal.setId(id);
            canal.setName(destination);
            canal.setCanalParameter(parameter);
            return new CanalInstanceWithManager(canal, null);
        });
        CanalServerWithNetty netty = CanalServerWithNetty.instance();
        netty.setIp("127.0.0.1");
        netty.setPort(Integer.getInteger("canal.port", 11111));
        netty.setEmbeddedServer(embedded);
        netty.start();
        for (String destination : destinations) {
            embedded.start(destination);
        }
    }
}
