/*
 * Runs short tasks on one static cached thread pool shared by every instance; its threads are
 * daemons named "task-executor", so they do not keep the JVM alive. The static execute(Callable)
 * only forwards to submit, while the instance execute(Runnable) lets the singleton serve as a
 * plain Executor.
 */
package tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Shared background executor for short tasks. */
public class TaskExecutor<T> implements Executor {
    private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "task-executor");
        thread.setDaemon(true);
        return thread;
    });
    private static final TaskExecutor<Object> instance = new TaskExecutor<>();

    public static TaskExecutor<Object> getInstance() {
        return instance;
    }

    public static <V> Future<V> submit(Callable<V> callable) {
        return pool.submit(callable);
    }

    public static <V> Future<V> execute(Callable<V> callable) {
        return submit(callable);
    }

    @Override
    public void execute(Runnable runnable) {
        pool.execute(runnable);
    }
}
