// Stand-in for the platform's DB: plain JDBC on the one H2 database that the setting schedule.db.url names.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Callable;

import kd.bos.db.tx.TXHandle;

public class DB {
    private static final String URL = System.getProperty("schedule.db.url", "jdbc:h2:./schedule");

    static {
        // Loading this class runs schedule.sql on the database, which the platform's DB does not
        // do.
        execute(DBRoute.basedata, "RUNSCRIPT FROM 'classpath:schedule.sql'", new Object[0]);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.toString(), sql.getParams(), handler);
    }

    /**
     * Here the route is ignored and every call reaches the one H2 database, while the platform's
     * DB picks the database by route.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        run(c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return ps.execute();
            }
        });
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return run(c -> {
            try (ResultSet rs = c.getMetaData().getTables(null, null, table.toUpperCase(), null)) {
                return rs.next();
            }
        });
    }

    public static Connection connect() {
        return unchecked(() -> DriverManager.getConnection(URL));
    }

    public static <T> T unchecked(Callable<T> call) {
        try {
            return call.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws Exception {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    // The innermost open transaction's connection, else one of its own that is closed after the work.
    private static <T> T run(Work<T> work) {
        Connection tx = TXHandle.current();
        return unchecked(() -> {
            try (Connection own = tx == null ? connect() : null) {
                return work.apply(tx == null ? own : tx);
            }
        });
    }

    private interface Work<T> {
        T apply(Connection connection) throws Exception;
    }
}
