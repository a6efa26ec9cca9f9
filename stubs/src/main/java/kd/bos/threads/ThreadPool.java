// Stand-in for the host platform: a thread pool whose tasks run with the submitter's RequestContext.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public <T> Future<T> submit(Callable<T> task) {
        RequestContext context = RequestContext.get().copy();
        return executor.submit(() -> {
            RequestContext.setCurrent(context);
            return task.call();
        });
    }

    public void execute(Runnable task) {
        RequestContext context = RequestContext.get().copy();
        executor.execute(() -> {
            RequestContext.setCurrent(context);
            task.run();
        });
    }
}
