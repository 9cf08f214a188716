/*
 * Decodes a bit-flag command from an incoming Bundle and turns each set bit into either a message
 * for the EventDispatcher taken from the EventManager, or a delayed report built from StatsStore
 * totals. The report helpers run on DelayedExecutor after 300 ms and send page times, activity
 * intervals or screen-on time through EventReporter under fixed codes. Start and stop bits raise
 * and lower per-process counters in processCounts. Once every counter is back to zero, app use
 * time is reported. Timestamps kept in StatsStore limit the use-time and live-time reports to one
 * per two hours.
 */
package app.analytics.core;

import analytics.tracker.AnalyticsSdk;
import analytics.tracker.EventReporter;
import app.analytics.util.DelayedExecutor;
import app.analytics.util.PrefsHelper;
import app.analytics.util.SamplingUtils;
import app.analytics.util.StatsStore;
import app.brirelor.ShuMReporter;
import org.alex.analytics.Feature;
import tasks.TaskCallback;
import tasks.TaskExecutor;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AppUsageTracker {
    /**
     * Guards the check-then-create and decrement-then-check sequences on processCounts, so two
     * commands for the same process cannot both insert a fresh counter.
     */
    private final Object lock = new Object(); // 锁对象
    private EventManager provider;
    /**
     * Keyed by the "b_k_p_n" process name; the value is start signals (bit 0x10) minus stop
     * signals (bit 8). A name appears only after its first start.
     */
    private Map<String, AtomicInteger> processCounts = new ConcurrentHashMap();

    /**
     * The provider is asked for its dispatcher and app info on every dispatchActions call rather
     * than once here.
     */
    AppUsageTracker(EventManager eventProvider) {
        this.provider = eventProvider;
    }


    /**
     * 7200000 ms is two hours. The upload stamp is reset before the loop, so a second call inside
     * the window finds a small gap and sends nothing. Example: last upload at 0 and now at
     * 7,200,000 means the report runs; now at 3,600,000 means it is skipped.
     */
    private void reportAppUseTime() {
        DelayedExecutor.postDelayed(300L, new TaskCallback<Void>() {
            public Void execute(TaskExecutor<Void> executor) {
                long localTime = StatsStore.getLastActiveUploadTime();
                long currentTime = System.currentTimeMillis();
                // 距上次上报超过两小时，或本地时间回拨
                if (AnalyticsSdk.getBooleanSetting(Feature.ENABLE_TRACK_APP_USE_TIME)
                        && currentTime - localTime >= 7200000L || currentTime - localTime < 0L) {
                    StatsStore.setLastActiveUploadTime();
                    Set<Map.Entry<String, Long>> entrySet = StatsStore.getPageTimes().entrySet();
                    for (Map.Entry<String, Long> entry : entrySet) {
                        Bundle bundle = null;
                        // The "app_visible" entry is sent under its own code with only a duration.
                        // Every other page also carries its name. Entries with zero or negative
                        // durations are skipped in both branches.
                        if("app_visible".equals(entry.getKey())){
                            if (entry.getValue() <= 0) {
                                continue;
                            }
                            bundle = new Bundle();
                            bundle.putLong("duration_l",entry.getValue());
                            EventReporter.getService().reportErrorCodeWithBundle(67293045,bundle);
                            continue;
                        }
                        else if (entry.getValue() <= 0) {
                            continue;
                        }
                        bundle = new Bundle();
                        bundle.putString("name_s",entry.getKey());
                        bundle.putLong("duration_l",entry.getValue());
                        EventReporter.getService().reportErrorCodeWithBundle(67279221,bundle);
                    }
                }
                return null;
            }

        });
    }

    /**
     * The total is the duration passed in plus the time StatsStore holds as skipped. For example,
     * 60,000 passed in and 240,000 stored gives 300,000. The session-over stamp is written first,
     * so a 0x400 command within the next two hours is accumulated through the dispatcher instead
     * of being reported.
     */
    private void reportScreenOnTime(final long skippedSessionTime) {
        DelayedExecutor.postDelayed(300L, new TaskCallback<Void>() {
            public Void execute(TaskExecutor<Void> executor) {
                if (AnalyticsSdk.getBooleanSetting(Feature.ENABLE_TRACK_SCREEN_ON_DURATION)) {
                    StatsStore.setLastSessionOverTime();
                    long screenOnTime = skippedSessionTime + StatsStore.getSkippedSessionTime();
                    Bundle bundle = new Bundle();
                    bundle.putLong("screen_on_time_l",screenOnTime);
                    EventReporter.getService().reportErrorCodeWithBundle(67289461,bundle);
                }
                return null;
            }
        });
    }


    /**
     * An empty map also counts as inactive, so a stop for an unknown process, while nothing else
     * is tracked, still leads to a use-time report. Any nonzero count keeps this false, including
     * a negative count left by extra stops.
     */
    private synchronized boolean allProcessesInactive(Map<String, AtomicInteger> processCounts) {
        if (processCounts.isEmpty()) {
            return true;
        }
        for (String processName : processCounts.keySet()) {
            AtomicInteger count = processCounts.get(processName);
            if (count.get() != 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Uses the same two-hour gate as reportAppUseTime, keyed on the last launch time. The launch
     * stamp is updated before the null and empty checks, so an empty snapshot still uses up the
     * window. All activities go into one bundle as "<name>_l" beside "live_time_l". For example,
     * {"Main":5000} with a total of 8000 gives Main_l=5000 and live_time_l=8000.
     */
    private void reportLiveTime() {
        DelayedExecutor.postDelayed(300L, new TaskCallback<Void>() {
            public Void execute(TaskExecutor<Void> executor) {
                long localTime = StatsStore.getLastLaunchTime();
                long currentTime = System.currentTimeMillis();
                if (AnalyticsSdk.getBooleanSetting(Feature.ENABLE_TRACK_APP_LIVE_TIME) && currentTime - localTime >= 7200000L || currentTime - localTime <= 0) {

                    StatsStore.setLastLaunchTime();
                    Bundle bundle = new Bundle();
                    Pair<Long, HashMap<String, Long>> activityIntervalsData = StatsStore.getActivityIntervals();
                    if (activityIntervalsData == null) {
                        return null;
                    }

                    long totalLiveTime = activityIntervalsData.first;
                    HashMap<String, Long> liveTimeMap = activityIntervalsData.second;
                    if (totalLiveTime == 0 || liveTimeMap == null) {
                        return null;
                    }
                    if (liveTimeMap.size() == 0) {
                        return null;
                    }
                    Set<Map.Entry<String, Long>> entrySet = liveTimeMap.entrySet();
                    for (Map.Entry<String, Long> entry : entrySet) {
                        String activityName = entry.getKey();
                        long activityInterval = entry.getValue();
                        bundle.putLong(activityName + "_l", activityInterval);
                    }

                    bundle.putLong("live_time_l", totalLiveTime);
                    EventReporter.getService().reportErrorCodeWithBundle(67292789, bundle);
                }
                return null;
            }
        });
    }

    /**
     * The counters live in SharedPreferences. "c_s_a" counts all process starts, and the process
     * name itself is the key for its own count; a missing name uses the "" key. Counts always
     * increase, but they are reported only when both feature flags are on and the SamplingUtils
     * check passes.
     */
    private void reportProcessStart(final Bundle bundle) {
        DelayedExecutor.postDelayed(300L, new TaskCallback<Void>() {
            public Void execute(TaskExecutor<Void> executor) {
                SharedPreferences sharedPreferences = PrefsHelper.getPrefs();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                int newAll;
                String name = bundle.getString("pro_s_n", "");
                int allCount = sharedPreferences.getInt("c_s_a", 0);
                newAll = allCount + 1;
                editor.putInt("c_s_a", newAll);
                int pCount = sharedPreferences.getInt(name, 0);
                pCount += 1;
                editor.putInt(name, pCount);
                // apply() commits the edit asynchronously, so both increments are visible in
                // memory at once but may reach disk later.
                editor.apply();
                if (AnalyticsSdk.getBooleanSetting(Feature.ENABLE_UPLOAD_INNER_EVENT)
                        && AnalyticsSdk.getBooleanSetting(Feature.ENABLE_PROCESS_START_INNER_DOT)
                        && SamplingUtils.isAllowedBy10(AnalyticsSdk.getAppContext())) {
                    Bundle bd = new Bundle();
                    bd.putInt("all_process_count_l", newAll);
                    bd.putInt("current_process_count_l", pCount);
                    bd.putString("name_s", name);
                    EventReporter.getService().getBridge().getService().reportErrorCodeWithBundle(67252085, bd);
                }
                return null;
            }
        });
    }

    /**
     * Each bit is tested on its own, in the order written, so one command can trigger several
     * actions. For example, 0x204 sets bits 4 and 0x200, which calls scheduleHeartbeat twice. That
     * method removes any pending heartbeat before posting, so only one stays queued.
     */
    void dispatchActions(Bundle bundle) {
        EventDispatcher dispatcher = provider.getEventDispatcher();
        // 命令位标志，每一位对应一个操作
        int command = bundle.getInt("a_bg_cad_key", 0);
        if ((command & 0x200) == 0x200) {
            dispatcher.scheduleHeartbeat();
        }
        if ((command & 1) == 1) {
            dispatcher.sendFlushRequest();
        }
        if ((command & 2) == 2) {
            dispatcher.sendAlexPing(2);
        }
        if ((command & 4) == 4) {
            // Bit 4 marks a process start. Both time reports still honour their own two-hour
            // windows here.
            reportProcessStart(bundle);
            reportAppUseTime();
            reportLiveTime();
            dispatcher.scheduleHeartbeat();
            // 启动时上报应用启动事件
            ShuMReporter.report(
                    AnalyticsSdk.getAppContext(),
                    provider.getAppInfo(),
                    "process_start"
            );
        }
        // Runs the same two reports as bit 4 without counting a process start or scheduling a
        // heartbeat.
        if ((command & 0x80) == 0x80) {
            reportAppUseTime();
            reportLiveTime();
        }
        if (AnalyticsSdk.getBooleanSetting(Feature.ENABLE_TRACK_APP_USE_TIME)
                && (command & 0x10) == 0x10) {
            // The name must be present, because ConcurrentHashMap rejects null keys in containsKey
            // and put.
            String processName = bundle.getString("b_k_p_n");
            synchronized (lock) {
                if (processCounts.containsKey(processName)) {
                    processCounts.get(processName).incrementAndGet();
                } else {
                    processCounts.put(processName, new AtomicInteger(1));
                }
            }
        }
        if (AnalyticsSdk.getBooleanSetting(Feature.ENABLE_TRACK_APP_USE_TIME)
                && (command & 8) == 8) {
            String processName = bundle.getString("b_k_p_n");
            synchronized (lock) {
                // Unknown names are not decremented. A known count can drop below zero if stops
                // outnumber starts.
                if (processCounts.containsKey(processName)) {
                    processCounts.get(processName).decrementAndGet();
                }
                // The inactivity check runs inside the same lock as the decrement, so no start can
                // land between them.
                if (allProcessesInactive(processCounts)) {
                    reportAppUseTime();
                }
            }
        }
        if (AnalyticsSdk.getBooleanSetting(Feature.ENABLE_TRACK_APP_USE_TIME)
                && (command & 0x20) == 0x20) {
            String processName = bundle.getString("b_k_p_n");
            long duration = bundle.getLong("b_k_p_u_t");
            // 14400000 ms is four hours; longer durations are dropped. For example, 18,000,000 is
            // discarded.
            if (duration <= 14400000L) {
                dispatcher.sendProcessUseTime(processName, duration);
            }
        }
        if (AnalyticsSdk.getBooleanSetting(Feature.ENABLE_TRACK_APP_LIVE_TIME)
                && (command & 0x100) == 0x100) {
            String processName = bundle.getString("b_k_p_n");
            long createTime = bundle.getLong("b_k_s_t_p");
            long resumeTime = bundle.getLong("b_k_e_t_p");
            // Only the difference is capped at four hours, so a resume time earlier than the
            // create time still passes.
            if (resumeTime - createTime <= 14400000L) {
                dispatcher.sendLiveTime(processName, createTime, resumeTime);
            }
        }
        if ((command & 0x40) == 0x40) {
            dispatcher.scheduleCountFlush();
        }
        if ((command & 0x400) == 0x400) {
            long duration = bundle.getLong("b_k_s_o_d_t");

            // 86400000 ms is one day; longer screen-on durations are ignored.
            if (duration <= 86400000L) {
                long lastSessionOverTime = StatsStore.getLastSessionOverTime();
                // Within two hours after the last session-over stamp (and not before it), the
                // duration is only added to StatsStore through message 16. Otherwise it is
                // reported now together with what had accumulated. For example, a stamp 3 hours
                // old sends duration plus the stored sum.
                if (System.currentTimeMillis() - lastSessionOverTime < 7200000L &&
                        (System.currentTimeMillis() - lastSessionOverTime) >= 0L) {
                    dispatcher.sendScreenOnDuration(duration);
                } else {
                    reportScreenOnTime(duration);
                }
            }
        }
        // Bits 0x100000 and 0x200000 pass background and foreground transitions to ShuMReporter
        // with the provider's app info.
        if ((command & 0x100000) == 0x100000) {
            ShuMReporter.report(AnalyticsSdk.getAppContext(), provider.getAppInfo(), "app_background");
        }
        if ((command & 0x200000) == 0x200000) {
            ShuMReporter.report(AnalyticsSdk.getAppContext(), provider.getAppInfo(), "app_foreground");
        }
    }


}
