// Stand-in host: the one PostgreSQL database behind every route; one connection per thread, tables made at first use.
package kd.bos.host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public final class Jdbc {

    public interface Handler<T> {
        T handle(ResultSet rs) throws Exception;
    }

    private static final ThreadLocal<Connection> CONNECTION = new ThreadLocal<>();
    private static final ThreadLocal<int[]> TX_DEPTH = ThreadLocal.withInitial(() -> new int[2]);
    private static volatile boolean ready;

    private Jdbc() {
    }

    /** This thread's connection; the first call creates the tables of the metadata. */
    public static Connection connection() {
        if (!ready) {
            synchronized (Jdbc.class) {
                if (!ready) {
                    ready = true;
                    Schema.create();
                }
            }
        }
        try {
            Connection c = CONNECTION.get();
            if (c == null || c.isClosed()) {
                c = open();
                CONNECTION.set(c);
            }
            return c;
        } catch (SQLException e) {
            throw error(e);
        }
    }

    private static Connection open() throws SQLException {
        String url = HostConfig.dbUrl();
        try {
            return DriverManager.getConnection(url, HostConfig.dbUser(), HostConfig.dbPassword());
        } catch (SQLException e) {
            if (!"3D000".equals(e.getSQLState())) {
                throw e;
            }
            String base = url.substring(0, url.lastIndexOf('/') + 1);
            try (Connection admin = DriverManager.getConnection(base + "postgres", HostConfig.dbUser(), HostConfig.dbPassword());
                 Statement st = admin.createStatement()) {
                st.execute("create database \"" + HostConfig.dbName().replace("\"", "") + "\"");
            }
            return DriverManager.getConnection(url, HostConfig.dbUser(), HostConfig.dbPassword());
        }
    }

    public static KDException error(SQLException e) {
        return new KDException(e, BosErrorCode.sql, e.getMessage());
    }

    public static <T> T query(String sql, List<?> params, Handler<T> handler) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (SQLException e) {
            throw error(e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sql, e.getMessage());
        }
    }

    public static int update(String sql, List<?> params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw error(e);
        }
    }

    public static void bind(PreparedStatement ps, List<?> params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.size(); i++) {
            Object value = params.get(i);
            if (value instanceof Date && !(value instanceof Timestamp)) {
                value = new Timestamp(((Date) value).getTime());
            } else if (value instanceof ILocaleString) {
                value = ((ILocaleString) value).getLocaleValue();
            } else if (value instanceof Boolean) {
                value = (Boolean) value ? "1" : "0";
            }
            ps.setObject(i + 1, value);
        }
    }

    /** Starts or joins this thread's transaction. */
    public static void begin() {
        int[] depth = TX_DEPTH.get();
        try {
            if (depth[0]++ == 0) {
                depth[1] = 0;
                connection().setAutoCommit(false);
            }
        } catch (SQLException e) {
            throw error(e);
        }
    }

    /** Marks the transaction for rollback. */
    public static void markRollback() {
        TX_DEPTH.get()[1] = 1;
    }

    /** Leaves the transaction; the outermost end commits, or rolls back when marked. */
    public static void end() {
        int[] depth = TX_DEPTH.get();
        if (depth[0] == 0 || --depth[0] > 0) {
            return;
        }
        try {
            Connection c = connection();
            if (depth[1] == 1) {
                c.rollback();
            } else {
                c.commit();
            }
            c.setAutoCommit(true);
        } catch (SQLException e) {
            throw error(e);
        }
    }
}
