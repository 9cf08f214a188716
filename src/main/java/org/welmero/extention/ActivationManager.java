/*
 * Runs registered periodic tasks and activation checks in response to broadcasts.
 * registerScreenReceiver installs one receiver for screen on and off, a main-activity start action
 * and a cloud action; each qualifying broadcast must pass a three-minute debounce, kept in
 * preferences, before dispatchToListeners queues every registered PeriodicTask on one
 * single-thread executor. Main-activity starts also report the window name and, at most once a
 * minute, schedule a delayed first-activation check. Screen on and off also schedule a referrer
 * upload.
 */
package org.welmero.extention;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.fates.af.AppsFlyerMain;
import org.welmero.event.AnalyticsReporter;
import org.welmero.event.EventBundles;
import org.net.NetworkResponse;
import org.welmero.model.CloudActionData;
import org.welmero.model.ReferrerResult;
import org.shared.identity.core.IdentityLoader;

/**
 * 此类包含了activation和cloud模块相关的操作
 * <p/>
 */
public enum ActivationManager {
    instance;

    /**
     * 3分钟的消抖间隔
     */
    private static final long DEBOUNCE_MILLIS = TimeUnit.MINUTES.toMillis(3);
    private static BroadcastReceiver screenReceiver;
    /**
     * Maps listener id to task; every read and write takes the class lock. Registering an id again
     * replaces the earlier task.
     */
    private static final SparseArray<PeriodicTask> listeners = new SparseArray<>();
    /**
     * One worker thread, so listener callbacks run one at a time in the order dispatchToListeners
     * submits them.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    static boolean initialized;
    /** True until the first profile request of this process succeeds. */
    static boolean firstOfDay = true;

    /**
     * 注册一个监听器。
     * 该监听器将会周期调用。
     *
     * @param id       监听器id
     * @param listener 对象
     */
    public static synchronized void registerListener(int id, PeriodicTask listener) {
        listeners.put(id, listener);
    }

    /**
     * 在单线程执行器中异步串行派发各监听器的回调
     *
     * @param context 上下文
     */
    public static synchronized void dispatchToListeners(final Context context) {
        // With no cached identity id, the load runs in the background while the listeners are
        // queued at once, without waiting for it.
        if (TextUtils.isEmpty(IdentityLoader.cachedId)) {
            Task.callInBackground(new Callable<Object>() {
                @Override
                public Object call() {
                    new IdentityLoader(context).load();
                    return null;
                }
            });
        }
        // Only the id is captured; each queued task looks its listener up again when it runs, so a
        // task registered under that id in between is the one that runs.
        final int listenerCount = listeners.size();
        for (int i = 0; i < listenerCount; i++) {
            final int id = listeners.keyAt(i);
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    dispatchToListener(context, id);
                }
            });
        }
    }

    /**
     * Only the lookup holds the class lock; the callbacks run on the executor thread. recordRun
     * comes before execute, so the attempt is recorded even when execute returns false or throws,
     * and recordSuccess follows only a true result.
     */
    private static void dispatchToListener(Context context, int id) {
        PeriodicTask listener;
        synchronized (ActivationManager.class) {
            listener = listeners.get(id);
        }
        boolean shouldRun = listener != null && listener.shouldRun(context);
        if (!shouldRun){
            return;
        }

        listener.recordRun(context);
        boolean result = listener.execute();
        if (result) {
            listener.recordSuccess(context);
        }
    }

    /**
     * 上报窗口打开的事件
     *
     * @param context 上下文
     * @param name    窗口名
     */
    private static void reportWindow(Context context, String name) {
        // Falls back to the context's class simple name when the window name is null or empty;
        // limited is false, so ReportLimiter is not consulted.
        AnalyticsReporter.sendEventWithSource(
                67297141,
                "xRowan",
                EventBundles.buildName(TextUtils.isEmpty(name) ? context.getClass().getSimpleName() : name), false);
    }

    private static void runActivationCheck(final Context context) {
        // Waits three seconds, then checks first activation on the background executor and calls
        // refreshPending only on true. If the check throws, the second step gets a null result and
        // skips the refresh.
        Task.delay(3000L).continueWithTask(new Continuation<Void, Task<Boolean>>() {
            @Override
            public Task<Boolean> then(Task<Void> task) {
                final TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();
                tcs.setResult(isFirstActivation(context));
                return tcs.getTask();
            }
        }, Task.BACKGROUND_EXECUTOR).continueWithTask(new Continuation<Boolean, Task<Boolean>>() {
            @Override
            public Task<Boolean> then(Task<Boolean> task) {
                final TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();
                Boolean result = task.getResult();
                if (result != null && result) {
                    PlanetNeptune.getInstance().refreshPending();
                }
                tcs.setResult(true);
                return tcs.getTask();
            }
        }, Task.BACKGROUND_EXECUTOR);
    }

    /**
     * Once the ACT flag is true it returns true with no network call; otherwise it stores whether
     * the "home" fetch returned code 0, so a failed fetch stores false and the next call fetches
     * again.
     */
    private static boolean isFirstActivation(Context context) {
        if (PrefHelper.getBoolean(context, "ACT", false)) {
            return true;
        }
        NetworkResponse<ReferrerResult> response = PlanetNeptune.getInstance().fetchByKey("home");
        boolean fetched = response.code == 0;
        PrefHelper.putBoolean(context, "ACT", fetched);
        return fetched;
    }


    /**
     * 注册接收Screen 状态改变的Receiver
     */
    public void registerScreenReceiver(Context context) {
        if (screenReceiver == null) {
            synchronized (ActivationManager.class) {

                screenReceiver = new ScreenEventReceiver();
                IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                filter.addAction("org.welmero.act.mainactivity.start");
                filter.addAction("org.welmero.action.cloud");
                // From Android 13 on the receiver is registered not exported, so other apps cannot
                // deliver the two custom actions; older versions use the plain overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(screenReceiver, filter);
                }
            }
        }
    }

    private static class ScreenEventReceiver extends BroadcastReceiver {
        private long lastMainActivityTime = 0;
        private long lastScreenTime = 0;
        private long lastCloudTime = 0;
        private boolean mainActivityStarted = false;

        /**
         * Cloud broadcasts must name the "activation" action and carry readable data, otherwise
         * the method returns before any dispatch or referrer scheduling. A "start" command
         * compares against 0 instead of the last time, skipping the debounce.
         */
        private void handleAction(Context context, Intent intent, String action) {
            boolean startCloud = false;
            if (action.equals("org.welmero.action.cloud")) {
                String type = intent.getStringExtra("extra_action_name");
                if (TextUtils.isEmpty(type)) {
                    return;
                }
                if (!type.equals("activation")) {
                    return;
                }
                CloudActionData actionData;
                try {
                    actionData = intent.getParcelableExtra("extra_action_data");
                } catch (RuntimeException e) {
                    return;
                }
                if (actionData == null) {
                    return;
                }
                startCloud = "start".equals(actionData.command);
            }

            // Loads the persisted time once per receiver, so the debounce survives process
            // restarts; -1 means nothing was saved.
            if (lastScreenTime <= 0) {
                lastScreenTime = PrefHelper.getLong(context,
                        "pref_last_trigger_screen", -1);
            }
            // 收到cloud的start动作时不做消抖
            long lastTime = 0;
            if (!startCloud) {
                lastTime = lastScreenTime;
            }

            // With lastTime 1,000,000 and now 1,120,000 the delta is 120,000 ms, below the 180,000
            // ms window, so nothing is dispatched; at 1,180,000 it dispatches. A clock moved back
            // below lastTime always dispatches. The time is stored before dispatching, so a burst
            // of broadcasts gives one dispatch.
            long currentTime = System.currentTimeMillis();
            long deltaTime = (currentTime - lastTime);
            boolean shouldCheck = currentTime < lastTime ||  // 时间已被重置
                    deltaTime >= DEBOUNCE_MILLIS;       //  满足消抖规则

            if (shouldCheck) {
                //更新最后一次触发的时间
                lastScreenTime = currentTime;
                PrefHelper.putLong(context, "pref_last_trigger_screen", currentTime);
                ActivationManager.dispatchToListeners(context);
            }
            //屏幕开关时调度Referrer上报
            if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_SCREEN_OFF.equals(action)) {
                ReferrerHelper.scheduleReferrerUpload(context);
            }
        }


        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (null == intent) {
                return;
            }
            String action = intent.getAction();
            if (null == action) {
                return;
            }

            PlanetNeptune extension = PlanetNeptune.getInstance();
            //仅在checkLicense通过时才请求AF
            boolean isStatusActive = (action.equals(Intent.ACTION_SCREEN_ON)
                    || action.equals(Intent.ACTION_SCREEN_OFF)
                    || action.equals("org.welmero.act.mainactivity.start"))
                    && extension.checkLicense(context);
            // Cloud broadcasts never get here, so reportActive follows only screen and
            // main-activity broadcasts that pass checkLicense.
            if (isStatusActive) {
                AppsFlyerMain.reportActive(context, false);
            }
            // The window report runs in the background on every main-activity start, licensed or
            // not; the activation check needs the license and runs at most once a minute, tracked
            // only in memory by lastMainActivityTime.
            if (action.equals("org.welmero.act.mainactivity.start")) {
                mainActivityStarted = true;
                Task.callInBackground(new Callable() {
                    @Override
                    public Object call() {
                        String activityName = intent.getStringExtra("on_main_activity_start_window_name");
                        reportWindow(context, activityName);
                        return null;
                    }
                });
                if (extension.checkLicense(context)) {
                    long currentTime = System.currentTimeMillis();
                    long deltaTime = (currentTime - lastMainActivityTime);
                    boolean shouldCheck = currentTime < lastMainActivityTime || // 时间已被重置
                            deltaTime >= TimeUnit.MINUTES.toMillis(1); //  满足消抖规则
                    if (shouldCheck) {
                        lastMainActivityTime = currentTime;
                        runActivationCheck(context);
                    }
                }

            }

            // Every non-null action then goes through the shared debounce, main-activity starts
            // included.
            handleAction(context, intent, action);
        }
    }
}
