/*
 * Base for background jobs identified by a numeric id. Subclasses supply the work, the interval
 * and the on/off switch. shouldRun, recordRun and recordSuccess keep last-run and last-success
 * times per id in PrefHelper, so tasks with different ids never share timestamps.
 */
package org.welmero.extention;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.concurrent.TimeUnit;

@SuppressLint("LongLogTag")
abstract class PeriodicTask {
    private int taskId;

    public PeriodicTask(int taskId) {
        this.taskId = taskId;
    }

    /**
     * For example, the prefix "pref_pre_last_run_time" with id 1001 gives
     * "pref_pre_last_run_time_1001".
     */
    static String keyWithTaskId(String prefix, int taskId) {
        return prefix + '_' + taskId;
    }

    public abstract boolean execute();

    String keyFor(String key) {
        return keyWithTaskId(key, taskId);
    }

    //是否执行
    boolean shouldRun(Context context) {
        // Missing times default to -1, so a task that has never run passes both time checks. Runs
        // are at least 30 s apart. For example, with an 1800 s interval, a success 10 minutes ago
        // gives false and one 40 minutes ago gives true. A run time or success time in the future
        // also allows a run.
        long now = System.currentTimeMillis();
        long intervalMills = getIntervalSeconds() * 1000;
        long lastRun = PrefHelper.getLong(context,
                keyFor("pref_pre_last_run_time"), -1);
        long lastSuccess = PrefHelper.getLong(context,
                keyFor("pref_pre_last_success_time"), -1);

        // A non-positive interval throws AssertionError, which is an Error and escapes ordinary
        // Exception handlers.
        if (intervalMills <= 0) {
            throw new AssertionError("interval overflow: interval = [" + getIntervalSeconds() + "S ]");
        }

        // 条件1.开关是否打开
        if (isEnabled()) {
            // 条件2.上次执行距离现在是否超过最小间隔，最小间隔30S
            if ((now <= lastRun) || (now - lastRun) >= TimeUnit.SECONDS.toMillis(30)) {
                // 条件3.上次成功时间在未来，避免本地时间修改后一直不执行
                if (now < lastSuccess) {
                    return true;
                }
                // 条件4.判定距离上次成功时间是否超过间隔时间
                if (now - lastSuccess >= intervalMills) {
                    return true;
                }
            }
        }
        return false;
    }

    void recordRun(Context context) {
        PrefHelper.putLong(context,
                keyFor("pref_pre_last_run_time"), System.currentTimeMillis());
    }

    public abstract long getIntervalSeconds();

    public abstract boolean isEnabled();

    void recordSuccess(Context context) {
        PrefHelper.putLong(context,
                keyFor("pref_pre_last_success_time"), System.currentTimeMillis());
    }
}
