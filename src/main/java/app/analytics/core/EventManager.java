/*
 * Collects app analytics events and turns device broadcasts into reporting work for one
 * process-wide instance. init runs once, in the registered process. It queues a setup task on the
 * dispatcher that loads switches, registers one receiver for screen on/off, connectivity and
 * optionally time ticks, gathers parameter key names, records an app upgrade and starts launch,
 * ping and flush work. trackEvent and trackUrgentEvent build an AppEvent stamped with the current
 * session id and network type, then hand it to the dispatcher; decorateEvents later adds version,
 * channel and a JSON value. Per-process counts fed to updateEventCount decide when a new session
 * id begins.
 */
package app.analytics.core;

import app.analytics.params.EventParamKeys;
import app.analytics.util.SamplingUtils;
import app.analytics.util.StatsStore;

import analytics.tracker.AnalyticsSdk;
import analytics.tracker.EventReporter;
import analytics.tracker.FeatureSwitch;
import analytics.tracker.ReflectiveAnalytics;
import app.analytics.util.DeviceUtils;
import app.brirelor.ShuMReporter;
import app.upload2.MetricsUploader;
import org.b.identity.network.NetworkTypeUtil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.SystemClock;
import android.util.SparseIntArray;
import android.view.Display;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.alex.analytics.AnalyticsConfig;
import org.alex.analytics.AnalyticsSwitches;
import org.alex.analytics.BaseTarget;
import org.alex.analytics.Star;
import org.alex.analytics.biz.core.domain.AppEvent;
import org.base.identity.config.IdentityConfig;
import org.json.JSONException;
import org.json.JSONObject;

public class EventManager {

    /**
     * Callbacks asked for extra fields by getCallbackBundle; register and unregister are posted to
     * the dispatcher rather than run on the caller's thread.
     */
    private final RemoteCallbackList<Star> callbacks = new RemoteCallbackList<Star>();
    /**
     * Set once by init from the key; getUploadType falls back to AUTO while it is still null.
     */
    private ReflectiveAnalytics appInfo;
    private String appKey;

    /**
     * Wall-clock time at which the total event count last fell from nonzero to zero;
     * updateEventCount measures the gap before a new session from it.
     */
    private long lastActiveTime;
    /**
     * Latest event count reported per process id; the sum over all entries drives session changes.
     */
    private SparseIntArray eventCounts = new SparseIntArray();
    private int lastEventCount = 0;
    /**
     * Session id copied into each built event; empty until the first session starts, then the
     * decimal wall-clock millis of that start.
     */
    private String sessionId = "";
    /**
     * started lets only the first init caller proceed; initialized is set only after the posted
     * setup task has finished registering receivers.
     */
    private volatile boolean started = false;
    private volatile boolean initialized;
    /**
     * String values of public fields whose names start with EVENT_PARAM, gathered from BaseTarget
     * and EventParamKeys during setup.
     */
    private Set<String> eventParamKeys = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Elapsed-realtime stamp taken during setup if a display is on; used as the start time for the
     * first screen-off duration when no SCREEN_ON stamp exists.
     */
    private AtomicLong lastScreenCheckTime = new AtomicLong(0);
    /**
     * Elapsed-realtime of the last SCREEN_ON while duration tracking is on; zero means no stamp.
     */
    private AtomicLong screenOnStartTime = new AtomicLong(0);

    private EventDispatcher eventDispatcher;
    private AppUsageTracker usageTracker;

    /**
     * The dispatcher is created before the usage tracker, which is given this instance.
     */
    private EventManager() {
        eventDispatcher = EventDispatcher.create();
        this.usageTracker = new AppUsageTracker(this);
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and JVM class
     * initialization makes that creation happen once across threads.
     */
    private static class InstanceHolder {
        private static final EventManager INSTANCE = new EventManager();
    }

    public static EventManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Copies the arguments into a new AppEvent: flags become the from-id, enableUpload the
     * secondary-properties flag, and used starts at 0. Session id and network type are read now,
     * at build time, not when the event is uploaded.
     */
    private AppEvent buildEvent(int eventId, String moduleName, Bundle properties, int flags, int uploadType, long timestamp, boolean encrypt, boolean enableUpload) {
        AppEvent event = new AppEvent();
        event.setEventName(eventId);
        event.setModuleName(moduleName);
        event.setUploadType(uploadType);
        event.setFromId(flags);
        event.setTime(timestamp);
        event.setSessionID(sessionId);
        event.setNetworkType(DeviceUtils.getNetworkType(AnalyticsSdk.getAppContext()));
        event.setUsed(0);
        event.setParameters(properties);
        event.setEncrypt(encrypt);
        event.setSecondaryProperties(enableUpload);
        return event;
    }

    /**
     * Before API 20 asks PowerManager; from API 20 on, the result is true if any display's state
     * is not STATE_OFF. Any exception, such as a missing service, yields false.
     */
    private boolean isAnyDisplayOn(Context c) {
        int sdk = Build.VERSION.SDK_INT;
        boolean screenOn = false;
        try {
            if (sdk < Build.VERSION_CODES.KITKAT_WATCH) {
                PowerManager powerManager = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
                screenOn = powerManager.isScreenOn();
            } else {
                DisplayManager displayManager = (DisplayManager) c.getSystemService(Context.DISPLAY_SERVICE);
                Display[] displays = displayManager.getDisplays();

                for (Display display : displays) {
                    if (display.getState() != Display.STATE_OFF) {
                        screenOn = true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return screenOn;
    }

    private void updateSessionId() {
        sessionId = "" + System.currentTimeMillis();
    }

    /** 获取总的统计事件数 */
    private int getTotalEventCount() {
        int count = 0;
        if (eventCounts != null) {
            for (int i = 0; i < eventCounts.size(); ++i) {
                count += eventCounts.valueAt(i);
            }
        }

        return count;
    }

    /**
     * Replaces the stored count for pid, then recomputes the total. Example: with lastEventCount
     * 0, a new total of 3 and 90000 ms since lastActiveTime, a new session id is made; a negative
     * gap, from the clock moving back, also qualifies. Returns the new total.
     */
    public int updateEventCount(int pid, int count) {
        if (eventCounts != null) {
            eventCounts.put(pid, count);
        }
        int eventCount = getTotalEventCount();
        long interval = System.currentTimeMillis() - lastActiveTime;

        // a new session starts after more than a minute without active events
        if (lastEventCount == 0 && eventCount > 0 && (interval > 60000L || interval < 0)) {
            updateSessionId();
        }

        // Only the step from nonzero to zero stamps the time, so repeated zero reports keep the
        // first stamp and the one-minute gap is measured from it.
        if (lastEventCount != 0 && eventCount == 0) {
            lastActiveTime = System.currentTimeMillis();
        }
        lastEventCount = eventCount;

        return eventCount;
    }

    public void sendInnerEvent(Bundle bundle) {
        usageTracker.dispatchActions(bundle);
    }

    public void onCustomEvent(String event) {
        eventDispatcher.sendEventNamed(event);
    }

    /**
     * Returns early once setup has finished or when called from a process other than
     * registeredPid. The synchronized check of started admits only the first caller even before
     * the posted task has run. A failure building ReflectiveAnalytics is rethrown unchecked with
     * started already true, so later calls return at the lock.
     */
    public void init(String key, int registeredPid) {
        if (initialized) {
            return;
        }

        if (registeredPid != android.os.Process.myPid()) {
            return;
        }
        synchronized (this) {
            if (started) {
                return;
            }
            started = true;
        }
        try {
            appInfo = new ReflectiveAnalytics(key);
            appKey = key;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // The event sink is set up on the calling thread before the rest of setup is queued on the
        // dispatcher.
        eventDispatcher.initEventSink();
        eventDispatcher.post(new Runnable() {
            private void registerReceivers() {
                AnalyticsSwitches.load(); // 先要加载开关
                Context context = AnalyticsSdk.getAppContext();
                // One receiver instance is registered separately for each action, so onReceive
                // branches on the action string.
                ScreenReceiver screenReceiver = new ScreenReceiver();
                IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                context.registerReceiver(screenReceiver, filter);

                filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                context.registerReceiver(screenReceiver, filter);

                // Connectivity and time-tick registration are each wrapped so a failure there does
                // not stop the rest of setup.
                try {
                    filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                    context.registerReceiver(screenReceiver, filter);
                } catch (Exception e) {
                }

                if (AnalyticsSwitches.ENABLE_UPLOAD_HEARTBEAT_EVENT_SUPPORT_TIME_TICKS.isOn()) {
                    try {
                        filter = new IntentFilter(Intent.ACTION_TIME_TICK);
                        context.registerReceiver(screenReceiver, filter);
                    } catch (Exception e) {
                    }
                }

                collectAllParamKeys();

                // The upgrade hook runs only when the stored version code is lower than the
                // current one; the same or an older version does not trigger it.
                int versionCode = appInfo.getVersionCode();
                if (StatsStore.getVersionCode() < versionCode) {
                    StatsStore.setVersionCode(versionCode);
                    StatsStore.onAppUpgraded();
                }

                if (isAnyDisplayOn(context)) {
                    lastScreenCheckTime.set(SystemClock.elapsedRealtime());
                }

                EventReporter.getService().countEvent("xalex_res_process");
            }

            // Reads each public String field statically with get(null); only fields whose names
            // start with EVENT_PARAM are kept, and inaccessible fields are skipped.
            private void collectParamKeys(Class<?> cls) {
                Field[] fields = cls.getFields();
                for (Field f : fields) {
                    if (f.getType() == String.class) {
                        try {
                            String key = (String) f.get(null);
                            if (f.getName().startsWith("EVENT_PARAM")) {
                                eventParamKeys.add(key);
                            }
                        } catch (IllegalAccessException e) {
                        }
                    }
                }
            }

            private void collectAllParamKeys() {
                collectParamKeys(BaseTarget.class);
                collectParamKeys(EventParamKeys.class);
            }

            @Override
            public void run() {
                // Makes a duplicate queued task do nothing once setup has completed.
                if (initialized) {
                    return;
                }
                registerReceivers();
                // initialized turns true only after receivers are registered, and before the
                // launch event, the ping with code 0 and the storage flush are scheduled.
                initialized = true;
                eventDispatcher.scheduleLaunchEvent();
                eventDispatcher.sendAlexPing(0);
                eventDispatcher.scheduleStorageFlush();
            }
        });
    }

    /**
     * Goes through the dispatcher's strategy with the urgent flag false; trackUrgentEvent passes
     * true.
     */
    public void trackEvent(String moduleName, int eventId, Bundle params, int flags, int uploadType, long timestamp, boolean encrypt, boolean enableUpload) {
        AppEvent event = buildEvent(eventId, moduleName, params, flags, uploadType, timestamp, encrypt, enableUpload);
        eventDispatcher.enqueueWithStrategy(event, false);
    }

    /**
     * For each event, fills version and channel from appInfo, creates a Bundle if none is set, and
     * serializes its entries to a JSON string, with null values written as "NULL". A JSONException
     * drops only that key.
     */
    void decorateEvents(List<AppEvent> events) {
        for (AppEvent event : events) {
            event.setVersionCode(appInfo.getVersionCode());
            event.setVersionName(appInfo.getVersionName());
            event.setChannel(appInfo.getChannel());
            Bundle parameters = event.getParameters();
            if (parameters == null) {
                parameters = new Bundle();
                event.setParameters(parameters);
            }
            JSONObject object = new JSONObject();
            for (String key : parameters.keySet()) {
                try {
                    object.put(key, parameters.get(key) == null ? "NULL" : parameters.get(key));
                } catch (JSONException e) {
                }
            }
            StringBuilder builder = new StringBuilder();
            // log_switch packs four flags as bits, most significant first: upload, personal data
            // allowed, identity enabled, personal-data choice stored. Example: 1,0,1,1 is binary
            // 1011, stored as 11.
            builder.append(canUpload() ? "1" : "0")
                    .append(isPersonalDataAllowed() ? "1" : "0")
                    .append(IdentityConfig.isEnabled(AnalyticsSdk.getAppContext()) ? "1" : "0")
                    .append(StatsStore.isPersonalDataSet() ? "1" : "0");
            // A four-character string of 0s and 1s parsed in radix 2 always gives 0 to 15.
            try {
                int value = Integer.valueOf(builder.toString(), 2);
                object.put("log_switch", value);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String value = object.toString();
            event.setEventValue(value);
        }
    }

    /**
     * Null callbacks are ignored; registration happens later on the dispatcher, so a
     * getCallbackBundle call made right afterwards may not include this callback yet.
     */
    public void addCallback(final Star callback) {
        if (callback == null) {
            return;
        }
        eventDispatcher.post(new Runnable() {
            @Override
            public void run() {
                callbacks.register(callback);
            }
        });
    }

    public void setDebugEnabled(boolean enabled) {
        StatsStore.setDebugEnabled(enabled);
    }

    public void countEvent(String eventName) {
        eventDispatcher.sendCountEvent(eventName);
    }

    public void trackUrgentEvent(String moduleName, int eventId, Bundle params, int flags, int uploadType, long timestamp, boolean encrypt, boolean enableUpload) {
        AppEvent event = buildEvent(eventId, moduleName, params, flags, uploadType, timestamp, encrypt, enableUpload);
        // These two event ids go straight to enqueue; every other id takes the strategy path with
        // the urgent flag true.
        if (eventId == 67298165 || eventId == 67304821) {
            eventDispatcher.enqueue(event);
        } else {
            eventDispatcher.enqueueWithStrategy(event, true);
        }
    }

    public void removeCallback(final Star callback) {
        eventDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callbacks.unregister(callback);
                }
            }
        });
    }

    public void setUploadEnabled(boolean enabled) {
        StatsStore.setUploadEnabled(enabled);
    }

    public boolean canUpload() {
        return StatsStore.isUploadEnabled();
    }

    /**
     * A stored personal-data choice wins; without one, FeatureSwitch decides.
     */
    public boolean isPersonalDataAllowed() {
        if (StatsStore.isPersonalDataSet()) {
            return StatsStore.isPersonalDataAllowed();
        }

        return FeatureSwitch.isEnabled();
    }

    public int getUploadType() {
        return appInfo == null ? AnalyticsConfig.UploadMode.AUTO.ordinal() : appInfo.getUploadType();
    }

    /** The key uploads go out under: the name of the app's config class. */
    public String getAppKey() {
        return appKey;
    }

    public ReflectiveAnalytics getAppInfo() {
        return appInfo;
    }

    /**
     * Each callback fills its own Bundle of initial capacity 20. The bundles are then merged in
     * order, so a later callback overwrites keys it shares with an earlier one. Only
     * RuntimeExceptions are rethrown, after the broadcast is finished.
     */
    public Bundle getCallbackBundle() {
        // beginBroadcast must be paired with finishBroadcast, which is why the RuntimeException
        // branch finishes before rethrowing. A checked exception leaves that callback's bundle in
        // the list, empty or partly filled, and the loop moves on.
        int count = callbacks.beginBroadcast();
        List<Bundle> bundles = new ArrayList<Bundle>(count);
        Bundle bundle;
        for (int i = 0; i < count; i++) {
            try {
                bundle = new Bundle(20);
                bundles.add(bundle);
                callbacks.getBroadcastItem(i).fillBundle(bundle);
            } catch (Exception e) {
                if (e instanceof RuntimeException) {
                    callbacks.finishBroadcast();
                    throw (RuntimeException) e;
                }
            }
        }
        callbacks.finishBroadcast();
        bundle = new Bundle();
        int len = bundles.size();
        for (int i = 0; i < len; i++) {
            bundle.putAll(bundles.get(i));
        }

        return bundle;
    }

    /**
     * Registered without a handler, so onReceive runs on the app's main thread; it shares the
     * screen timestamps with setup.
     */
    private class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // Screen on: when inner events and screen dots are both enabled, it records a count or
            // a logged event; if either switch is off, a report is scheduled instead. After that,
            // it always pings with code 1, schedules a count flush and notifies the usage tracker.
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                if (AnalyticsSdk.getBooleanSetting(AnalyticsSwitches.ENABLE_UPLOAD_INNER_EVENT)) {
                    if (AnalyticsSdk.getBooleanSetting(AnalyticsSwitches.ENABLE_SCREEN_ON_OR_OFF_INNER_DOT)) {
                        if (AnalyticsSdk.getBooleanSetting(AnalyticsSwitches.ENABLE_SCREEN_ON_OR_OFF_COUNT_DOT)) {
                            EventReporter.getService().countEvent("xalex_screen_on");
                        } else {
                            EventReporter.getService().getInnerReporter().getLogger().logEvent(67260789);
                        }
                    } else {
                        eventDispatcher.scheduleReport();
                    }
                } else {
                    eventDispatcher.scheduleReport();
                }

                eventDispatcher.sendAlexPing(1);
                eventDispatcher.scheduleCountFlush();

                Bundle bundle = new Bundle();
                bundle.putInt("a_bg_cad_key", 128);
                usageTracker.dispatchActions(bundle);
                if (AnalyticsSdk.getBooleanSetting(AnalyticsSwitches.ENABLE_TRACK_SCREEN_ON_DURATION)) {
                    screenOnStartTime.set(SystemClock.elapsedRealtime());
                }
                // A heartbeat is scheduled only when the sampler admits argument 2 and a network
                // is available.
                if (SamplingUtils.shouldSample(2)) {
                    if (NetworkTypeUtil.isNetworkAvailable(context)) {
                        eventDispatcher.scheduleHeartbeat();
                    }
                }
                ShuMReporter.report(context, appInfo, "screen_on");
                MetricsUploader.uploadIfDue(context, appInfo);
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                if (AnalyticsSdk.getBooleanSetting(AnalyticsSwitches.ENABLE_UPLOAD_INNER_EVENT)) {
                    if (AnalyticsSdk.getBooleanSetting(AnalyticsSwitches.ENABLE_SCREEN_ON_OR_OFF_INNER_DOT)) {
                        if (AnalyticsSdk.getBooleanSetting(AnalyticsSwitches.ENABLE_SCREEN_ON_OR_OFF_COUNT_DOT)) {
                            EventReporter.getService().countEvent("xalex_screen_off");
                        } else {
                            EventReporter.getService().getInnerReporter().getLogger().logEvent(67295861);
                        }
                    }
                }

                if (SamplingUtils.shouldSample(3)) {
                    if (NetworkTypeUtil.isNetworkAvailable(context)) {
                        eventDispatcher.scheduleHeartbeat();
                    }
                }

                // Prefers the SCREEN_ON stamp and clears it; otherwise it falls back to the setup
                // stamp, which is then cleared, so a later screen-off with no SCREEN_ON stamp
                // reports 0. Example: SCREEN_ON at 5000 ms elapsed and SCREEN_OFF at 65000 ms
                // reports 60000.
                if (AnalyticsSdk.getBooleanSetting(AnalyticsSwitches.ENABLE_TRACK_SCREEN_ON_DURATION)) {
                    long duration = 0;
                    if (screenOnStartTime.get() > 0) {
                        duration = SystemClock.elapsedRealtime() - screenOnStartTime.get();
                        screenOnStartTime.set(0);
                    } else {
                        if (lastScreenCheckTime.get() > 0) {
                            duration = SystemClock.elapsedRealtime() - lastScreenCheckTime.get();
                        }
                        lastScreenCheckTime.set(0);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putInt("a_bg_cad_key", 1024);
                    bundle.putLong("b_k_s_o_d_t", duration);
                    usageTracker.dispatchActions(bundle);
                }
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Pings only when an active network exists and is available; unlike the screen
                // events, the heartbeat here is not sampled.
                if (context == null) {
                    return;
                }
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null) {
                    return;
                }

                NetworkInfo info = null;
                try {
                    info = cm.getActiveNetworkInfo();
                } catch (Exception e) {
                }
                if (info == null || !info.isAvailable()) {
                    return;
                }
                eventDispatcher.sendAlexPing(3);
                eventDispatcher.scheduleHeartbeat();
                ShuMReporter.report(context, appInfo, "network_changed");
                MetricsUploader.uploadIfDue(context, appInfo);
            } else if (action.equals(Intent.ACTION_TIME_TICK)) {
                // The switch is read again on each tick, because it was only checked once, at
                // registration time.
                if (AnalyticsSwitches.ENABLE_UPLOAD_HEARTBEAT_EVENT_SUPPORT_TIME_TICKS.isOn()) {
                    if (SamplingUtils.shouldSample(1)) {
                        if (NetworkTypeUtil.isNetworkAvailable(context)) {
                            eventDispatcher.scheduleHeartbeat();
                        }
                    }
                }
            }
        }
    }

    boolean isInitialized() {
        return initialized;
    }

    EventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }

}
