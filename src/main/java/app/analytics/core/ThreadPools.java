/*
 * Provides two shared executors built once at class load. On an Android runtime, each one is a
 * ThreadPoolExecutor sized from the CPU count, with an unbounded queue, and its core threads
 * expire after 10 idle seconds; on other runtimes each is a cached thread pool.
 */
package app.analytics.core;

import android.annotation.SuppressLint;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPools {

    /**
     * Example: 4 processors give a core size of 5 and a maximum of 9.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;

    public static final ExecutorService defaultExecutor;
    public static final ExecutorService backgroundExecutor;

    static {
        if (!isAndroidRuntime()) {
            defaultExecutor = Executors.newCachedThreadPool();
            backgroundExecutor = Executors.newCachedThreadPool();
        } else {
            defaultExecutor = createPool();
            backgroundExecutor = createPool();
        }
    }

    @SuppressLint("NewApi")
    private static void setCoreThreadTimeOut(ThreadPoolExecutor pool, boolean value) {
        pool.allowCoreThreadTimeOut(value);
    }

    private static boolean isAndroidRuntime() {
        String runtime = System.getProperty("java.runtime.name");
        // Lowercasing with Locale.US keeps the match from depending on the device's locale.
        return runtime != null && runtime.toLowerCase(Locale.US).contains("android");
    }

    private static ExecutorService createPool() {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(CORE_POOL_SIZE, 
                MAX_POOL_SIZE,
                10L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        // Lets even core threads end after the 10-second keep-alive, so an idle pool holds no
        // threads.
        setCoreThreadTimeOut(pool, true);
        return pool;
    }

}
