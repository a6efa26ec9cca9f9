// Stand-in for the host platform: a read-write splitting context. Every route reaches the stand-in's one database,
// so reads inside it stay on that database.
package kd.bos.db.splittingread;

public class RWContext implements AutoCloseable {

    /** Opens contexts (DB.rw()). */
    public static class Factory {
        public RWContext create(String name) {
            return new RWContext();
        }
    }

    @Override
    public void close() {
    }
}
