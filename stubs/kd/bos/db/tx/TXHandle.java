// Stand-in for the platform's TXHandle: DB calls on this thread go through the innermost handle still open.
package kd.bos.db.tx;

import java.sql.Connection;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);
    private final Connection connection;
    private boolean rollback;

    TXHandle(Connection connection) {
        this.connection = connection;
        DB.unchecked(() -> {
            connection.setAutoCommit(false);
            return null;
        });
        OPEN.get().push(this);
    }

    public static Connection current() {
        TXHandle handle = OPEN.get().peek();
        return handle == null ? null : handle.connection;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        OPEN.get().remove(this);
        DB.unchecked(() -> {
            try (connection) {
                if (rollback) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
            }
            return null;
        });
    }
}
