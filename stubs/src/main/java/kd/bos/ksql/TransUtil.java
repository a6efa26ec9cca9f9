// Stand-in for the host platform's KSQL translator: JSqlParser reads the KSQL and writes it back for the target
// database, with a row limit in that database's form (TOP n, LIMIT n or FETCH FIRST n ROWS ONLY).
package kd.bos.ksql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.Fetch;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Top;

import kd.bos.ksql.formater.FormatOptions;
import kd.bos.ksql.parser.SqlParser;

public class TransUtil {

    /** KSQL's target codes: 3 SQL Server keeps TOP; 2, 8 Oracle, 20 YashanDB, 21 OceanBase (Oracle) use FETCH FIRST. */
    private static final int SQL_SERVER = 3;
    private static final List<Integer> FETCH_FIRST = Arrays.asList(2, 8, 20, 21);

    private TransUtil() {
    }

    /** The statements of the KSQL text for the target database, joined by ";" and a line break. */
    public static String translate(String ksql, int dbType, FormatOptions options) {
        List<String> sqls = new ArrayList<>();
        for (Statement statement : SqlParser.parse(ksql)) {
            if (statement instanceof PlainSelect && dbType != SQL_SERVER) {
                PlainSelect select = (PlainSelect) statement;
                Top top = select.getTop();
                if (top != null) {
                    select.setTop(null);
                    limit(select, top.getExpression(), FETCH_FIRST.contains(dbType));
                }
            }
            sqls.add(statement.toString());
        }
        return String.join(";\n", sqls);
    }

    /** The KSQL select with TOP n added when it has no row limit of its own. */
    public static String changeToKSqlLimit(String ksql, int rows) {
        Statement statement = SqlParser.parse(ksql).get(0);
        if (statement instanceof PlainSelect) {
            PlainSelect select = (PlainSelect) statement;
            if (select.getTop() == null && select.getLimit() == null && select.getFetch() == null) {
                Top top = new Top();
                top.setExpression(new LongValue(rows));
                select.setTop(top);
            }
        }
        return statement.toString();
    }

    private static void limit(PlainSelect select, Expression rows, boolean fetchFirst) {
        if (fetchFirst) {
            Fetch fetch = new Fetch();
            fetch.setExpression(rows);
            fetch.setFetchParamFirst(true);
            fetch.addFetchParameter("ROWS");
            fetch.addFetchParameter("ONLY");
            select.setFetch(fetch);
        } else {
            Limit limit = new Limit();
            limit.setRowCount(rows);
            select.setLimit(limit);
        }
    }
}
