package app.analytics.util;

import bolts.Task;
import tasks.TaskCallback;
import tasks.TaskExecutor;

public class DelayedExecutor {
    /** Runs the callback on a task executor after the delay. */
    public static <T> void postDelayed(long delayMillis, final TaskCallback<T> callback) {
        final TaskExecutor<T> executor = new TaskExecutor<T>();
        Task.delay(delayMillis).continueWith(task -> callback.execute(executor), executor);
    }
}
