// Stand-in for the host platform: in-process thread pools that carry the RequestContext into their threads.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    private static final ThreadPool ONCE = new ThreadPool(Executors.newCachedThreadPool(daemon("once")));

    private ThreadPools() {
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        ExecutorService executor = Executors.newFixedThreadPool(size, daemon(name));
        return new ThreadPool(executor);
    }

    /** Runs the task once on a pool thread. */
    public static void executeOnce(String name, Runnable task) {
        ONCE.execute(task);
    }
}
