package app.analytics.util;

import app.analytics.core.ThreadPools;
import bolts.Continuation;
import bolts.Task;

public class TaskUtils {
    /** Runs the continuation on the default pool after the delay. */
    public static <T> Task<T> runDelayed(long delayMillis, Continuation<Void, T> continuation) {
        return Task.delay(delayMillis).continueWith(continuation, ThreadPools.defaultExecutor);
    }
}
