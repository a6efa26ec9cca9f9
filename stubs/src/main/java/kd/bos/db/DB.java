// Stand-in for the host platform: SQL on a route, through JDBC on the stand-in's PostgreSQL database.
// SQL that starts with /*dialect*/ runs as it is; other SQL is KSQL and is translated first (kd.bos.ksql.TransUtil).
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.splittingread.RWContext;
import kd.bos.exception.KDException;
import kd.bos.host.Jdbc;
import kd.bos.ksql.TransUtil;
import kd.bos.ksql.exception.ParserException;
import kd.bos.ksql.formater.FormatOptions;
import kd.bos.xdb.QueryTimeout;

public class DB {

    private static final String DIALECT = "/*dialect*/";
    private static final int KSQL_POSTGRESQL = 5;

    private DB() {
    }

    /** The SQL as PostgreSQL runs it. */
    public static String toNative(String sql) {
        String text = sql.trim();
        if (text.startsWith(DIALECT)) {
            return text.substring(DIALECT.length());
        }
        try {
            return TransUtil.translate(text, KSQL_POSTGRESQL, new FormatOptions());
        } catch (ParserException e) {
            // KSQL that the stand-in's parser does not read runs as it is
            return text;
        }
    }

    /** Statements of this thread that run longer than the seconds fail (error code bos.sQLRWTimeOut) until closed. */
    public static QueryTimeout timeout(int seconds) {
        return new QueryTimeout(seconds);
    }

    public static RWContext.Factory rw() {
        return new RWContext.Factory();
    }

    private static List<Object> params(Object[] params) {
        List<Object> list = new ArrayList<>();
        if (params != null) {
            for (Object p : params) {
                list.add(p instanceof SqlParameter ? ((SqlParameter) p).getValue() : p);
            }
        }
        return list;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try {
            return Jdbc.query(toNative(sql), params(params), handler::handle);
        } catch (KDException e) {
            throw QueryTimeout.check(e);
        }
    }

    public static <T> T query(DBRoute route, SqlBuilder builder, ResultSetHandler<T> handler) {
        return query(route, builder.getSQL(), builder.getParams(), handler);
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    /**
     * The route is not used here either. This method always returns true once Jdbc.update returns,
     * so callers cannot tell from the result how many rows changed; that count comes only from
     * update.
     */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Jdbc.update(toNative(sql), params(params));
        return true;
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Jdbc.update(toNative(sql), params(params));
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder builder) {
        return queryDataSet(algoKey, route, builder.getSQL(), builder.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            List<String> names = new ArrayList<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                names.add(rs.getMetaData().getColumnLabel(i));
            }
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] values = new Object[names.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = rs.getObject(i + 1);
                }
                rows.add(new Row(names, Arrays.asList(values)));
            }
            return new DataSet(rows);
        });
    }
}
