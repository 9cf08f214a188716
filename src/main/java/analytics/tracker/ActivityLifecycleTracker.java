/*
 * Turns the app's activity lifecycle callbacks into analytics events and inner-event bundles for
 * the remote analytics service. Started and stopped callbacks keep a count of visible activities,
 * which notifyServiceCount shares with the service. They also pair each tracked start with its
 * stop through a session id kept in activityIds. Created and destroyed callbacks measure live
 * time, and resumed and paused callbacks measure use time, each only while its setting is on.
 * shouldTrack decides, per activity class, whether the per-activity events are sent.
 */
package analytics.tracker;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import app.analytics.util.TaskUtils;
import org.alex.analytics.IAnalyticsService;
import org.alex.analytics.SdkSetting;
import org.shared.identity.util.ProcessUtils;

/**
 * Instances come from register, and each keeps its own counters and id map; the two class-name
 * lists are static.
 */
public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Canonical class names that shouldTrack consults when whitelist mode is off; a listed class
     * is not tracked.
     */
    private static HashSet<String> activityBlackList = new HashSet<String>(10);
    /**
     * Canonical class names that shouldTrack consults when whitelist mode is on; only listed
     * classes are tracked.
     */
    private static HashSet<String> activityWhiteList = new HashSet<String>(10);
    private static ConcurrentHashMap<String, Long> eventTimestamps = new ConcurrentHashMap<String, Long>();
    /**
     * Activities started and not yet stopped; 0 means none is visible, which onActivityStarted
     * reads as a return to the foreground.
     */
    private AtomicInteger activeActivityCount = new AtomicInteger(0);
    /**
     * Wall-clock time of the last stop the service answered with 0. It starts at 0, so the first
     * such gap spans the whole epoch time and takes the after-gap path.
     */
    private long lastStopTime;
    /**
     * Session id for each tracked, started activity, removed on stop; an activity that was not
     * tracked at start yields null on removal.
     */
    private HashMap<Activity, String> activityIds = new HashMap<Activity, String>(20);
    /**
     * Wall-clock start of the open live-time span, or 0 when no span is open.
     */
    private AtomicLong liveStartTime = new AtomicLong(0);
    /**
     * Activities created and not yet destroyed while live-time tracking was on; reaching 0 closes
     * the span.
     */
    private AtomicInteger createdActivityCount = new AtomicInteger(0);
    /**
     * elapsedRealtime at the last resume, or 0 once a pause has used it.
     */
    private AtomicLong resumeTime = new AtomicLong(0);

    /**
     * Sends the count with this process id to the service and returns the service's answer, which
     * onActivityStopped uses to decide on background. A missing service or a failed call returns
     * 0, so it reads as going to background.
     */
    private int notifyServiceCount(int count) {
        try {
            final IAnalyticsService service = AnalyticsSdk.getRemoteService(AnalyticsSdk.getAppContext());
            if (service != null) {
                return service.updateEventCount(count, android.os.Process.myPid());
            }
        } catch (RemoteException ignore) {
        }
        return 0;
    }

    /**
     * Reports a plain stop only for activities that pass shouldTrack; id is null if the activity
     * was not tracked at start.
     */
    private void trackActivityStop(Activity activity, String id) {
        final boolean enabled = shouldTrack(activity);
        if (enabled) {
            reportActivityStop(activity, id);
        }
    }
    /**
     * Reached when the app goes to background more than 60 seconds after the previous such stop,
     * or with a negative gap; it also sends a flag int either way.
     */
    private void trackActivityStopAfterGap(Activity activity, String id, long timeGapInMills) {
        int flag = 1;
        // The gap is compared with the max-interval setting. With a max of 120000, a gap of 90000
        // gives a realtime stop, while a gap of 200000 or a negative gap gives a delayed stop.
        final boolean beyondMaxInterval = !(timeGapInMills >= 0 && timeGapInMills <= AnalyticsSdk.getLongSetting(SdkSetting.MAX_INTERVAL_MILLISECOND_FOR_ALL_ACTIVITY_STOPPED));
        if (shouldTrack(activity)) {
            if (beyondMaxInterval) {
                reportActivityStopDelayed(activity, id);
            } else {
                reportActivityStop(activity, id);
            }
            flag = 0;
        }
        // the lowest bit stays set when the stop was not reported
        AnalyticsSdk.sendInt(flag | 2 | 0x40 | 0x100000);
    }

    /**
     * Called from AnalyticsSdk.installInternal once the service answers; each call registers
     * another instance, and every registered instance receives every callback.
     */
    static void register(Application application) {
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
    }

    /**
     * Returns false whenever inner-event upload is off; the two settings are fetched from the
     * service on each call, falling back to their defaults.
     */
    synchronized private static boolean shouldTrack(Activity activity) {
        boolean isUploadEnabled = AnalyticsSdk.getBooleanSetting(SdkSetting.ENABLE_UPLOAD_INNER_EVENT);
        if (!isUploadEnabled) {
            return false;
        }
        boolean enabled = AnalyticsSdk.getBooleanSetting(SdkSetting.ENABLE_ACTIVITY_TRACKER_WHITE_LIST);
        if (enabled) {
            return activityWhiteList.contains(activity.getClass().getCanonicalName());
        }
        return !activityBlackList.contains(activity.getClass().getCanonicalName());
    }

    /**
     * The key is the simple class name followed by the decimal CRC32 of the canonical name's bytes
     * in the default charset, so same-named activities in different packages get different
     * suffixes.
     */
    private String buildActivityKey(Activity activity) {
        CRC32 crc32 = new CRC32();
        crc32.update(activity.getClass().getCanonicalName().getBytes());
        long id = crc32.getValue();
        return activity.getClass().getSimpleName() + "" + id;
    }

    /**
     * Opens a realtime session named by id and logs the start event with the activity key;
     * reportActivityStop closes the same id.
     */
    private void reportActivityStart(Activity activity, String id) {
        Bundle bundle = new Bundle();
        bundle.putString("", buildActivityKey(activity));
        EventReporter.getService().newEvent().realtime().startSession(id).logEvent(67261557, bundle);
    }
    /**
     * Logs the created event with no session attached.
     */
    private void reportActivityCreated(Activity activity) {
        Bundle bundle = new Bundle();
        bundle.putString("", buildActivityKey(activity));
        EventReporter.getService().logEvent(67262325, bundle);
    }
    /**
     * Closes the session opened in reportActivityStart and logs the stop event realtime; its event
     * id is shared with reportActivityStopDelayed.
     */
    private void reportActivityStop(Activity activity, String id) {
        Bundle bundle = new Bundle();
        bundle.putString("", buildActivityKey(activity));
        EventReporter.getService().newEvent().realtime().endSession(id).logEvent(67261813, bundle);
    }
    /**
     * Same stop event and session end, but sent through delayed() instead of realtime().
     */
    private void reportActivityStopDelayed(Activity activity, String id) {
        Bundle bundle = new Bundle();
        bundle.putString("", buildActivityKey(activity));
        EventReporter.getService().newEvent().endSession(id).delayed().logEvent(67261813, bundle);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // The created event depends on shouldTrack, but live-time counting below runs for every
        // activity.
        final boolean shouldTrack = shouldTrack(activity);

        if (shouldTrack) {
            reportActivityCreated(activity);
        }

        boolean isTrackLiveTimeEnabled = AnalyticsSdk.getBooleanSetting(SdkSetting.ENABLE_TRACK_APP_LIVE_TIME);
        if (isTrackLiveTimeEnabled) {
            // Only the creation that opens a span sets its start, so later creations share it.
            if (liveStartTime.get() == 0) {
                liveStartTime.set(System.currentTimeMillis());
            }
            // Paired with the decrement in onActivityDestroyed, which likewise runs only while the
            // setting is on.
            createdActivityCount.incrementAndGet();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        boolean isTrackLiveTimeEnabled = AnalyticsSdk.getBooleanSetting(SdkSetting.ENABLE_TRACK_APP_LIVE_TIME);
        if (isTrackLiveTimeEnabled) {
            final String name = ProcessUtils.getProcessName();
            long completeTime = System.currentTimeMillis();
            long startTime = liveStartTime.get();
            // With no open span the start falls back to now, giving a live time of 0 instead of
            // the whole epoch.
            if (startTime == 0) {
                startTime = System.currentTimeMillis();
            }
            long liveTime = completeTime - startTime;
            // A negative span, from the wall clock moving back, skips both the send and the
            // counter update.
            if (liveTime >= 0) {
                Bundle b = new Bundle();
                b.putInt("", 0x100);
                b.putString("", name);
                b.putLong("", startTime);
                b.putLong("", completeTime);
                AnalyticsSdk.sendBundle(b);
                // The last destroy closes the span; any other destroy restarts it at now. Example:
                // create A at 1000 and B at 2000, then destroy B at 5000, which sends 1000..5000
                // and restarts at 5000. Destroying A at 7000 then sends 5000..7000 and resets the
                // start to 0.
                if (createdActivityCount.decrementAndGet() == 0) {
                    liveStartTime.set(0);
                } else {
                    liveStartTime.set(completeTime);
                }
            }
        }
    }

    @Override
    public synchronized void onActivityPaused(Activity activity) {
        final boolean isTrackUseTimeEnabled = AnalyticsSdk.getBooleanSetting(SdkSetting.ENABLE_TRACK_APP_USE_TIME);

        if (isTrackUseTimeEnabled) {
            final String name = ProcessUtils.getProcessName();
            // With an empty process name nothing is sent and resumeTime is left as it was.
            if (!TextUtils.isEmpty(name)) {
                Bundle b = new Bundle();
                b.putInt("", 0x20);
                b.putString("", name);

                // Use time is measured on elapsedRealtime, so wall-clock changes don't affect it.
                // Resume at 10000 and pause at 13500 sends 3500, and with no recorded resume it
                // sends 0.
                long startTime = resumeTime.get();
                if (startTime == 0) {
                    startTime = android.os.SystemClock.elapsedRealtime();
                }
                b.putLong("", android.os.SystemClock.elapsedRealtime() - startTime);
                AnalyticsSdk.sendBundle(b);
                // Cleared so a second pause without a resume reports 0.
                resumeTime.set(0);

                // A further bundle with the same name follows 1200 ms later; the task does not
                // check whether a resume happened in between.
                TaskUtils.runDelayed(1200L, task -> {
                    Bundle b1 = new Bundle();
                    b1.putInt("", 8);
                    b1.putString("", name);
                    AnalyticsSdk.sendBundle(b1);
                    return null;
                });
            }
        }
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        final boolean isTrackUseTimeEnabled = AnalyticsSdk.getBooleanSetting(SdkSetting.ENABLE_TRACK_APP_USE_TIME);
        if (isTrackUseTimeEnabled) {
            // Recorded before the name check, so a resume is timed even when no bundle goes out.
            resumeTime.set(android.os.SystemClock.elapsedRealtime());
            Bundle b = new Bundle();
            b.putInt("", 0x10);
            final String name = ProcessUtils.getProcessName();
            if (!TextUtils.isEmpty(name)) {
                b.putString("", name);
                AnalyticsSdk.sendBundle(b);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (activeActivityCount.get() == 0) {//从后台返回前台
            EventReporter.getService().updateSession("");
            AnalyticsSdk.sendInt((1 << 21));
        }
        // The new count is pushed to the service; its reply is not used here, unlike in
        // onActivityStopped.
        notifyServiceCount(activeActivityCount.incrementAndGet());

        if (shouldTrack(activity)) {
            // The session id is the current millisecond time as text, kept so onActivityStopped
            // can end the same session.
            String startId = "" + System.currentTimeMillis();
            activityIds.put(activity, startId);

            reportActivityStart(activity, startId);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The local count drops here, but the background decision below uses the value the service
        // returns, not newCount.
        final int newCount = activeActivityCount.decrementAndGet();
        // Removed before any check, so the entry goes away even when no stop is reported.
        final String id = activityIds.remove(activity);
        if (notifyServiceCount(newCount) == 0) { //新的计数为0，该app退至后台
            Bundle b = new Bundle();
            b.putInt("", 0x200);
            AnalyticsSdk.sendBundle(b);
            long currentTime = System.currentTimeMillis();
            long timeGap = currentTime - lastStopTime;
            // A background move within 60 seconds of the previous one reports a plain stop.
            // Example: moves at 100000 and 130000 give a 30000 gap, so a plain stop.
            if (timeGap >= 0 && timeGap <= 60 * 1000) {
                trackActivityStop(activity, id);
            } else {
                trackActivityStopAfterGap(activity, id, timeGap);
            }
            // Updated only on background moves, so the gap always measures from the previous one.
            lastStopTime = currentTime;
        } else {
            trackActivityStop(activity, id);
        }
    }
}
