// Stand-in for the host platform: a time limit for the statements of this thread's connection (PostgreSQL's
// statement_timeout), restored on close; a statement that runs past it fails with the error code bos.sQLRWTimeOut.
package kd.bos.xdb;

import java.sql.SQLException;
import java.util.Collections;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.host.Jdbc;

public class QueryTimeout implements AutoCloseable {

    private final String previous;

    public QueryTimeout(int seconds) {
        previous = Jdbc.query("select current_setting('statement_timeout')", null, rs -> rs.next() ? rs.getString(1) : "0");
        set(seconds + "s");
    }

    private static void set(String value) {
        Jdbc.query("select set_config('statement_timeout', ?, false)", Collections.singletonList(value), rs -> null);
    }

    /** The error as the platform reports it: a cancelled statement (SQL state 57014) is a time-out. */
    public static KDException check(KDException e) {
        if (e.getCause() instanceof SQLException && "57014".equals(((SQLException) e.getCause()).getSQLState())) {
            return new KDException(e.getCause(), BosErrorCode.sQLRWTimeOut, e.getMessage());
        }
        return e;
    }

    @Override
    public void close() {
        set(previous);
    }
}
