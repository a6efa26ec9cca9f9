// Stand-in for the host platform: transactions on this thread's connection (joined when one is open).
package kd.bos.db.tx;

import kd.bos.host.Jdbc;

public class TX {

    private TX() {
    }

    public static TXHandle required() {
        Jdbc.begin();
        return new TXHandle();
    }
}
