// Stand-in for the host platform: inspects KSQL for a route without running it. The stand-in has no sharded tables,
// so each statement runs once on the route's database: it reports the tables each reads and the PostgreSQL it runs.
package kd.bos.xdb.xpm.metrics.inspector;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.tx.RWTableInfo;
import kd.bos.ksql.parser.SqlParser;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

public class XDBInspector {

    private XDBInspector() {
    }

    public static XDBInspectResult inspect(String route, String sql, Object[] params) {
        List<MetricsCollector> metrics = new ArrayList<>();
        List<String> allSQL = new ArrayList<>();
        for (Object statement : new SqlParser(new kd.bos.ksql.parser.Lexer(sql)).parseStmtList()) {
            String text = statement.toString();
            metrics.add(new MetricsCollector("route=" + route + " tables=" + RWTableInfo.parseRWTableInfo(text).getAllTables()));
            allSQL.add("route " + route + "\n" + DB.toNative(text));
        }
        return new XDBInspectResult(metrics.toArray(new MetricsCollector[0]), allSQL);
    }
}
