/*
 * Connects one subscriber with empty credentials to the chosen destination and prints every
 * insert, update and delete as the event, schema.table and name=value pairs. It also prints each
 * client's mark every ten seconds through mon.
 */
package cn.telrilio.pushserver.subscriber;

import com.alibaba.otter.canal.protocol.CanalEntry;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

// Prints each row change and state report. Arguments: host (127.0.0.1), port (11111), destination (example).
public class Example implements IRowDataChange {
    public static void main(String[] args) {
        CanalClientConfig config = new CanalClientConfig();
        // The arguments are positional, so a port can only be given together with a host; a port
        // that is not a number makes parseInt throw.
        config.host = args.length > 0 ? args[0] : "127.0.0.1";
        config.port = args.length > 1 ? Integer.parseInt(args[1]) : 11111;
        config.destination = args.length > 2 ? args[2] : "example";
        config.username = "";
        config.password = "";
        Subscriber.build(config, new Example())
                .mon(10, TimeUnit.SECONDS, (client, mark) -> System.out.println("state " + client + " mark " + mark));
    }

    @Override
    public void onUpdate(CanalEntry.Header meta, List<CanalEntry.Column> before, List<CanalEntry.Column> after) {
        // The before and after images go on one line joined by an arrow, for example id=1, val=a
        // -> id=1, val=b.
        print("update", meta, columns(before) + " -> " + columns(after));
    }

    @Override
    public void onInsert(CanalEntry.Header meta, List<CanalEntry.Column> rows) {
        print("insert", meta, columns(rows));
    }

    @Override
    public void onDelete(CanalEntry.Header meta, List<CanalEntry.Column> rows) {
        print("delete", meta, columns(rows));
    }

    private static void print(String event, CanalEntry.Header meta, String columns) {
        System.out.println(event + " " + meta.getSchemaName() + "." + meta.getTableName() + " " + columns);
    }

    private static String columns(List<CanalEntry.Column> columns) {
        // An empty column list gives an empty string.
        return columns.stream().map(column -> column.getName() + "=" + column.getValue()).collect(Collectors.joining(", "));
    }
}
