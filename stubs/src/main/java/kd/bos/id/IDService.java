// Stand-in for the host platform: unique long ids, from the clock and a counter, in process.
package kd.bos.id;

public class IDService {

    private static final IDService INSTANCE = new IDService();
    private long last;

    public static IDService get() {
        return INSTANCE;
    }

    public synchronized long genLongId() {
        long next = System.currentTimeMillis() << 10;
        last = next > last ? next : last + 1;
        return last;
    }

}
