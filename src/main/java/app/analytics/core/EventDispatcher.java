/*
 * Runs all event work on one HandlerThread by routing numeric message codes through its Handler.
 * The enqueue methods wrap an AppEvent in an EventEnvelope with an upload policy and post it, and
 * handleMessage sends each code to buffering, flushing, uploading or StatsStore bookkeeping.
 * Events wait in pendingEvents until a flush persists them to EventStore, after which an upload
 * trigger runs at once or after a delay. Until the EventManager set by initEventSink reports
 * initialized, every code except 1 is dropped. Several schedulers remove pending messages of their
 * code before posting, so repeated calls collapse into one.
 */
package app.analytics.core;

import analytics.tracker.AnalyticsSdk;
import analytics.tracker.EventReporter;
import app.analytics.util.PrefsHelper;
import app.analytics.util.SamplingUtils;
import app.analytics.util.StatsStore;
import app.analytics.util.TimeUtils;
import org.alex.analytics.AnalyticsOptions;
import org.alex.analytics.Feature;
import org.alex.analytics.biz.core.domain.AlexData;
import org.alex.analytics.biz.core.domain.AppEvent;
import org.alex.analytics.biz.core.domain.EventEnvelope;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class EventDispatcher {
    private Handler handler;
    /**
     * storeEvent caps the list at 1001 entries by dropping the oldest before an add once the size
     * exceeds 1000.
     */
    private List<AppEvent> pendingEvents = Collections.synchronizedList(new ArrayList<AppEvent>());
    /**
     * Static, so every instance shares one session time, even though setSessionTime is an instance
     * method.
     */
    private static volatile long sessionTime = 0;

    private app.store.EventStore eventStore;
    private app.net.Uploader sender;
    private EventManager eventSink;
    private Bundle pendingTask;


    /**
     * getLooper blocks until the new thread has prepared its looper, so the handler exists before
     * initComponents runs.
     */
    private EventDispatcher() {
        HandlerThread handlerThread = new HandlerThread("a_h");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        initHandler(looper);
        initComponents();
    }

    static EventDispatcher create() {
        return new EventDispatcher();
    }

    /**
     * Any pending code 2 (immediate flush) is removed before posting, so a new flush replaces it.
     * The delay comes from the envelope and depends on how many events are buffered. Nothing is
     * posted when the bundle holds no envelope.
     */
    private void sendWithDelay(Bundle bundle, int what) {
        Message msg = handler.obtainMessage();
        msg.what = what;
        EventEnvelope envelope = bundle.getParcelable("b_k_e_d");
        if (envelope != null){
            handler.removeMessages(2);
            msg.setData(bundle);
            handler.sendMessageDelayed(msg, envelope.getDelay(pendingEvents.size()));
        }

    }

    private void initHandler(Looper looper) {
        handler = new Handler(looper) {
            public void handleMessage(Message message) {

                // 未初始化时只接收入队消息
                if (message.what != 1 && (eventSink == null || !eventSink.isInitialized())) {
                    return;
                }
                switch (message.what) {
                    case 1:
                        storeEvent(message);
                        break;
                    case 2:
                    case 3:
                        flushEvents(message.getData());
                        break;
                    case 4:
                        runBundleTask(message.getData());
                        break;
                    case 5:
                        // Codes 5, 6, 8 and 9 hand the work to helper objects and pass this
                        // dispatcher along.
                        new app.upload.trigger.ParcelableRetryTrigger().onTrigger(message.getData(), EventDispatcher.this);
                        break;
                    case 6:
                        new app.sync.AlexUploader().handleAlexData(message.getData(), EventDispatcher.this);
                        break;
                    case 7:
                        // Code 7 clears expired stored events first. The sink is read once into a
                        // local, so the null check and the use see the same value.
                        eventStore.clearExpired();
                        EventManager provider = eventSink;
                        if (provider != null) {
                            app.upload2.MetricsUploader.uploadIfDue(AnalyticsSdk.getAppContext(), provider.getAppInfo());
                        }
                        break;
                    case 8:
                        new app.upload.trigger.TimedUploadTrigger().onTrigger(null, EventDispatcher.this);
                        break;
                    case 9:
                        new app.upload.trigger.ForegroundUploadTrigger().onTrigger(null, EventDispatcher.this);
                        break;
                    case 10:
                        countEvent(message.getData());
                        break;
                    case 11:
                        reportEventCounts();
                        break;
                    case 12:
                        recordPageDuration(message.getData());
                        break;
                    case 13:
                        sendSingleEvent(message.getData());
                        break;
                    case 14:
                        reportDailyHeartbeat();
                        break;
                    case 15:
                        recordLiveSegment(message.getData());
                        break;
                    case 16:
                        recordScreenDuration(message.getData());
                        break;
                }
            }
        };
    }


    /**
     * Events are buffered before the initialization check, so events arriving early are kept and
     * go out with a later flush. flushNow selects code 2, and anything else selects code 3; both
     * end in flushEvents.
     */
    private void storeEvent(Message message) {
        Bundle bundle = message.getData();
        EventEnvelope envelope = bundle.getParcelable("b_k_e_d");
        if (envelope != null) {
            if (pendingEvents.size() > 1000) {
                pendingEvents.remove(0);
            }
            AppEvent appEvent = envelope.getEvent();
            pendingEvents.add(appEvent);
            syncEncryptFlag(appEvent.getModuleName(), appEvent.isEncrypt());
            syncLiveFlag(appEvent.getModuleName(), appEvent.isSecondaryProperties());

        }
        if (eventSink == null || !eventSink.isInitialized()) {
            return;
        }
        if (envelope != null) {
            sendWithDelay(bundle, envelope.isFlushNow() ? 2 : 3);
        }
    }

    /**
     * Writes only when the stored value differs, so repeated events from one module cause no extra
     * writes.
     */
    private void syncEncryptFlag(String module, boolean isEncrypt) {
        if (isEncrypt != StatsStore.isMonitorEnabled(module)) {
            StatsStore.setMonitorEnabled(module, isEncrypt);
        }
    }

    /**
     * For AUTO events the strategy id is "4" when immediate. Otherwise it is "1" for a fresh
     * install that passes the flag and sampling checks, "2" near midnight with next-day upload,
     * and "3" in all other cases. Any other upload type gets "5". A null event gets no id: Auto if
     * immediate, else explicit-only.
     */
    private app.upload.UploadPolicy resolveStrategy(AppEvent event, boolean immediate) {
        if (event != null) {
            if (event.getUploadType() == AnalyticsOptions.UploadType.AUTO.ordinal()) {
                if (immediate) {
                    event.setStrategyId(String.valueOf(4));
                    return new app.upload.strategy.AutoUploadStrategy();
                } else if (Feature.ENABLE_NEW_INSTALL_STRATEGY.isEnabled()
                        && TimeUtils.isJustInstalled(AnalyticsSdk.getAppContext())
                        && SamplingUtils.isAllowedBy10(AnalyticsSdk.getAppContext())) {
                    event.setStrategyId(String.valueOf(1));
                    return new app.upload.strategy.LocalUploadStrategy();
                } else if (TimeUtils.isNearMidnight() && SamplingUtils.isUploadNextDay()) {
                    event.setStrategyId(String.valueOf(2));
                    return new app.upload.strategy.DefaultUploadStrategy();
                }
                event.setStrategyId(String.valueOf(3));
                return new app.upload.strategy.NormalUseUploadPolicy();
            } else {
                event.setStrategyId(String.valueOf(5));
                return new app.upload.strategy.ExplicitOnlyUploadPolicy();
            }
        } else {
            if (immediate) {
                return new app.upload.strategy.AutoUploadStrategy();
            }
            return new app.upload.strategy.ExplicitOnlyUploadPolicy();
        }
    }

    private void runBundleTask(Bundle bundle) {
        if (bundle != null) {
            new app.upload.trigger.NormalUseUploadTrigger().onTrigger(bundle, this);
        }
    }

    /**
     * A new code 4 replaces any pending one. The delay comes from TimeUtils, and nothing is sent
     * without an envelope.
     */
    private void sendDelayedMessage(Bundle data, int messageTask) {
        if (messageTask == 4) {
            handler.removeMessages(4);
        }
        Message msg = handler.obtainMessage();
        msg.what = messageTask;
        EventEnvelope envelope = data.getParcelable("b_k_e_d");
        if (envelope != null) {
            msg.setData(data);
            long delay = TimeUtils.getUploadDelay();
            handler.sendMessageDelayed(msg, delay);
        }
    }


    /**
     * Follows the same compare-then-write pattern as syncEncryptFlag, using the page-switch
     * setting.
     */
    private void syncLiveFlag(String module, boolean isKeepAlive) {
        if (isKeepAlive != StatsStore.isPageSwitchEnabled(module)) {
            StatsStore.setPageSwitchEnabled(module, isKeepAlive);
        }
    }

    /**
     * Codes 10, 12, 15 and 16 run these StatsStore writers on the handler thread, so the totals
     * are updated in the order the messages were posted.
     */
    private void countEvent(Bundle bundle) {
        String eventName = bundle.getString("b_k_e_n");
        StatsStore.countEvent(eventName);
    }

    private void recordPageDuration(Bundle bundle) {
        String pageName = bundle.getString("b_k_p_n");
        long duration = bundle.getLong("b_k_p_u_t");
        StatsStore.addPageTime(pageName, duration);
    }

    private void recordLiveSegment(Bundle bundle) {
        String pageName = bundle.getString("b_k_p_n");
        long createTime = bundle.getLong("b_k_s_t_p");
        long resumeTime = bundle.getLong("b_k_e_t_p");

        StatsStore.addActivityInterval(pageName, createTime, resumeTime);
    }

    private void recordScreenDuration(Bundle bundle) {
        long duration = bundle.getLong("b_k_s_o_d_t");
        StatsStore.addSkippedSessionTime(duration);
    }

    /**
     * Code 13 bypasses pendingEvents and EventStore: the single event is decorated and uploaded
     * directly. The upload result is ignored, and nothing happens before the sink is initialized.
     */
    private void sendSingleEvent(Bundle bundle) {
        EventEnvelope envelope = bundle.getParcelable("b_k_e_d");
        if (eventSink == null || !eventSink.isInitialized() || envelope == null) {
            return;
        }
        AppEvent event = envelope.getEvent();
        syncEncryptFlag(event.getModuleName(), event.isEncrypt());
        syncLiveFlag(event.getModuleName(), event.isSecondaryProperties());
        List<AppEvent> singlePendingEvents = new ArrayList<>();
        singlePendingEvents.add(event);
        eventSink.decorateEvents(singlePendingEvents);
        sender.upload(singlePendingEvents, eventSink.getAppInfo(), new app.net.Uploader.UploadCallback() {
            @Override
            public void onResult(int result) {
            }
        });
    }

    private void initComponents() {
        eventStore = app.store.EventStore.getInstance();
        sender = app.net.Uploader.getInstance();
    }

    /**
     * Reports once two hours have passed since the first counted event, or when that time lies in
     * the future. Names come from the "_e_n_s" set and counts from "count_<name>". Nothing in this
     * method resets them.
     */
    private void reportEventCounts() {
        long elapsed = System.currentTimeMillis() - StatsStore.getWindowTimeFirstCount();
        if (elapsed >= 7200000L || elapsed < 0) {
            Set<String> set = PrefsHelper.getStringSet(
                    "_e_n_s",
                    Collections.synchronizedSet(new HashSet<String>())
            );
            for (String eventName : set) {
                int count = PrefsHelper.getInt("count_" + eventName, 0);
                if (count > 0) {
                    Bundle bd = new Bundle();
                    bd.putString("event_name_s", eventName);
                    bd.putInt("event_count_l", count);
                    EventReporter.getService().getBridge().getBridge()
                            .reportErrorCodeWithBundle(
                                    67297397,
                                    bd
                            );
                }
            }
        }
    }

    /**
     * Computes midnight in GMT+08:00. A new day resets the count, and at most three heartbeats are
     * sent per day. On the fourth call currCount becomes 4, so nothing is stored or sent and the
     * saved count stays 3. The half of the hour decides which reporter is used.
     */
    private void reportDailyHeartbeat() {
        Calendar calendar = null;
        try {
            calendar = Calendar.getInstance(TimeZone.getTimeZone(("GMT+08:00")));
        } catch (Exception e) {
            return;
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long beginTimeInMillis = calendar.getTimeInMillis();

        long prevHeartbeatTime = PrefsHelper.getLong("_c_date_hb_t", 0L);
        int currCount = PrefsHelper.getInt("_count_hb_t", 0);
        if (beginTimeInMillis != prevHeartbeatTime) {
            PrefsHelper.putLong("_c_date_hb_t", beginTimeInMillis);
            currCount = 0;
        }
        currCount += 1;
        // 每天最多上报三次
        if (currCount <= 3) {
            PrefsHelper.putInt("_count_hb_t", currCount);
            if (!TimeUtils.isFirstHalfOfHour()){
                EventReporter.getService().reportErrorCode(67301493);
            }else {
                EventReporter.getService().getBridge().getService().reportErrorCode(67301493);
            }
        }

    }


    private app.report.UploadFactory createUploadFactory() {
        return new app.throttle.IntervalPolicy();
    }

    /**
     * The base delay is 6000 ms. For flushState 1 the upload delay is added; dispatchActions
     * passes 2, which keeps 6000 ms. Any pending code 6 is replaced.
     */
    final void sendAlexPing(int flushState) {
        if (!Feature.ENABLE_ALEX.isEnabled()) {
            return;
        }
        handler.removeMessages(6);
        AlexData object = AlexData.create(createUploadFactory());
        Bundle bundle = new Bundle();
        bundle.putParcelable("b_k_s_d", object);
        bundle.putInt("b_k_s_f_s", flushState);
        Message msg = handler.obtainMessage();
        msg.what = 6;
        msg.setData(bundle);
        long defer = 6000L;
        if (flushState == 1) {
            defer += TimeUtils.getUploadDelay();
        }
        handler.sendMessageDelayed(msg, defer);
    }


    final void sendScreenOnDuration(long duration) {
        Message msg = handler.obtainMessage();
        msg.what = 16;
        Bundle data = new Bundle();
        data.putLong("b_k_s_o_d_t", duration);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /**
     * Needs a non-null eventSink, because decorateEvents is called without a check; the handler
     * guard ensures this for codes 2 and 3. The buffer is cleared only if persist succeeds, so
     * after a failure the events stay for the next flush. Without an envelope the events are only
     * persisted.
     */
    public final void flushEvents(Bundle data) {
        List<AppEvent> events = this.pendingEvents;
        eventSink.decorateEvents(events);
        if (eventStore.persist(events)) {
            pendingEvents.clear();
            if (data != null) {
                EventEnvelope envelope = data.getParcelable("b_k_e_d");
                if (envelope != null && envelope.getEvent() != null) {
                    if (envelope.isDelayed()) {
                        sendDelayedMessage(data, 4);
                    } else {
                        new app.upload.trigger.NormalUseUploadTrigger().onTrigger(data, EventDispatcher.this);
                    }
                }
            }
        }
    }


    /**
     * Builds an envelope with a null event and the explicit-only policy from resolveStrategy(null,
     * false). It runs as code 5 after 500 ms and replaces any pending code 5.
     */
    final void sendEventNamed(String eventName) {
        handler.removeMessages(5);
        Message msg = handler.obtainMessage();
        app.upload.UploadPolicy parcelableStrategy = resolveStrategy(null, false);
        EventEnvelope envelope = EventEnvelope.create(null, eventName, parcelableStrategy);
        Bundle data = new Bundle();
        data.putParcelable("b_k_e_d", envelope);
        msg.what = 5;
        msg.setData(data);
        handler.sendMessageDelayed(msg, 500L);
    }

    final void sendProcessUseTime(String processName, long duration) {
        Message msg = handler.obtainMessage();
        Bundle data = new Bundle();
        data.putString("b_k_p_n", processName);
        data.putLong("b_k_p_u_t", duration);
        msg.what = 12;
        msg.setData(data);
        handler.sendMessage(msg);
    }

    final void sendLiveTime(String processName, long createTime, long resumeTime) {
        Message msg = handler.obtainMessage();
        msg.what = 15;
        Bundle data = new Bundle();
        data.putString("b_k_p_n", processName);
        data.putLong("b_k_s_t_p", createTime);
        data.putLong("b_k_e_t_p", resumeTime);
        msg.setData(data);
        handler.sendMessage(msg);
    }


    /**
     * The policy is resolved as immediate, and the event goes through code 13 as a single upload
     * that skips the buffer.
     */
    final void enqueue(AppEvent event) {
        Message msg = handler.obtainMessage();
        app.upload.UploadPolicy parcelableStrategy = resolveStrategy(event, true);
        EventEnvelope envelope = EventEnvelope.create(event, event.getModuleName(), parcelableStrategy);
        Bundle data = new Bundle();
        data.putParcelable("b_k_e_d", envelope);
        msg.what = 13;
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /**
     * Code 1 buffers the event through storeEvent, which then schedules a flush.
     */
    final void enqueueWithStrategy(AppEvent event, boolean immediate) {
        Message msg = handler.obtainMessage();
        app.upload.UploadPolicy parcelableStrategy = resolveStrategy(event, immediate);
        EventEnvelope envelope = EventEnvelope.create(event, event.getModuleName(), parcelableStrategy);
        Bundle data = new Bundle();
        data.putParcelable("b_k_e_d", envelope);
        msg.what = 1;
        msg.setData(data);
        handler.sendMessage(msg);
    }

    boolean post(Runnable task) {
        return handler.post(task);
    }

    /**
     * No data is set, so flushEvents receives an empty Bundle from getData and only persists the
     * buffer.
     */
    final void sendFlushRequest() {
        Message msg = handler.obtainMessage();
        msg.what = 3;
        handler.sendMessage(msg);
    }


    public void setPendingTask(Bundle task) {
        pendingTask = task;
    }

    public void setSessionTime(long sessionStartTime) {
        this.sessionTime = sessionStartTime;
    }


    final void sendCountEvent(String name) {
        Message msg = handler.obtainMessage();
        Bundle data = new Bundle();
        data.putString("b_k_e_n", name);
        msg.what = 10;
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /**
     * Reposts code 9 after the upload delay and replaces any pending one.
     */
    final void scheduleReport() {
        handler.removeMessages(9);
        long delay = TimeUtils.getUploadDelay();
        handler.sendMessageDelayed(handler.obtainMessage(9), delay);
    }

    /**
     * Nothing is scheduled when there are no counts. The 3 s delay merges bursts of count requests
     * into one report.
     */
    final void scheduleCountFlush() {
        if (StatsStore.getEventCountBundle().size() > 0) {
            handler.removeMessages(11);
            Message msg = handler.obtainMessage();
            msg.what = 11;
            long delay = 3000L;
            handler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Each call pushes code 7 back to 10 s from now.
     */
    void scheduleStorageFlush() {
        handler.removeMessages(7);
        handler.sendEmptyMessageDelayed(7, 10 * 1000L);
    }


    /**
     * Code 8 is not deduplicated, so each call queues its own trigger.
     */
    void scheduleLaunchEvent() {
        handler.sendMessageDelayed(handler.obtainMessage(8), 3000L);
    }

    /**
     * Heartbeats requested before initialization are dropped rather than queued.
     */
    public void scheduleHeartbeat() {
        if (eventSink == null || !eventSink.isInitialized()) {
            return;
        }
        handler.removeMessages(14);
        handler.sendMessageDelayed(handler.obtainMessage(14), 3000L);
    }

    public Handler getHandler() {
        return handler;
    }


    /**
     * Must run before any code other than 1 can be handled.
     */
    void initEventSink() {
        eventSink = EventManager.getInstance();
    }

    public EventManager getEventSink() {
        return eventSink;
    }

    public app.store.EventStore getEventStore() {
        return eventStore;
    }

    public app.net.Uploader getSender() {
        return sender;
    }

    public long getSessionTime() {
        return sessionTime;
    }
}
