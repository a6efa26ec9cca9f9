// Stand-in for the host platform: an open transaction; closing it commits, or rolls back when marked.
package kd.bos.db.tx;

import kd.bos.host.Jdbc;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
        Jdbc.markRollback();
    }

    @Override
    public void close() {
        Jdbc.end();
    }
}
