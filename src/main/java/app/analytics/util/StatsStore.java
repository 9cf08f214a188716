/*
 * Reads and writes the analytics service's settings, timestamps, event counts and usage sums under
 * short fixed keys in PrefsHelper's file. Event counts keep a set of names plus one "count_" key
 * per name, together with a window start time. Page times, activity intervals and skipped session
 * time are each one JSON object string of sums by name, built up by addTo and drained by take. The
 * static synchronized methods share the class lock, so a count or an add can't interleave with a
 * read-and-clear.
 */
package app.analytics.util;

import android.os.Bundle;
import android.util.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The analytics service's switches and usage figures, kept in its prefs. The usage sums (page
 * times, live intervals, skipped screen time) are handed out once and start again from zero.
 */
public class StatsStore {

    public static int getVersionCode() {
        // 0 means no version code has been stored yet.
        return PrefsHelper.getInt("s_v_c", 0);
    }

    public static void setVersionCode(int versionCode) {
        PrefsHelper.putInt("s_v_c", versionCode);
    }

    /** An upgraded app counts as just installed again. */
    public static void onAppUpgraded() {
        // Resetting the install time restarts the one-day "just installed" period that TimeUtils
        // measures.
        setInstallTime(System.currentTimeMillis());
    }

    public static long getInstallTime() {
        return PrefsHelper.getLong("s_i_t", 0L);
    }

    public static void setInstallTime(long time) {
        PrefsHelper.putLong("s_i_t", time);
    }

    public static boolean isPersonalDataSet() {
        // Tells whether the flag was ever stored, which the reader below can't show because it
        // defaults to true.
        return PrefsHelper.getPrefs().contains("s_p_d_a");
    }

    public static boolean isPersonalDataAllowed() {
        return PrefsHelper.getPrefs().getBoolean("s_p_d_a", true);
    }

    public static boolean isDebugEnabled() {
        return PrefsHelper.getPrefs().getBoolean("s_d_e", false);
    }

    public static void setDebugEnabled(boolean enabled) {
        putBoolean("s_d_e", enabled);
    }

    public static boolean isUploadEnabled() {
        return PrefsHelper.getPrefs().getBoolean("s_u_e", true);
    }

    public static void setUploadEnabled(boolean enabled) {
        putBoolean("s_u_e", enabled);
    }

    public static boolean isMonitorEnabled(String module) {
        // One flag per module name, off until set.
        return PrefsHelper.getPrefs().getBoolean("s_m_" + module, false);
    }

    public static void setMonitorEnabled(String module, boolean enabled) {
        putBoolean("s_m_" + module, enabled);
    }

    public static boolean isPageSwitchEnabled(String module) {
        return PrefsHelper.getPrefs().getBoolean("s_p_s_" + module, false);
    }

    public static void setPageSwitchEnabled(String module, boolean enabled) {
        putBoolean("s_p_s_" + module, enabled);
    }

    private static void putBoolean(String key, boolean value) {
        PrefsHelper.getPrefs().edit().putBoolean(key, value).apply();
    }

    /** Counts one more of the named event; the first count opens the counting window. */
    public static synchronized void countEvent(String eventName) {
        // The set returned by the preferences must not be changed in place, so a copy is edited
        // and written back.
        Set<String> names = new HashSet<String>(PrefsHelper.getStringSet("_e_n_s", new HashSet<String>()));
        names.add(eventName);
        // A window start of 0 means no window is open, so only the first count after a clear
        // stamps the time.
        if (getWindowTimeFirstCount() == 0) {
            PrefsHelper.putLong("s_w_f_c", System.currentTimeMillis());
        }
        // The name set and the incremented count go through one editor, so they apply together.
        PrefsHelper.getPrefs().edit().putStringSet("_e_n_s", names)
                .putInt("count_" + eventName, PrefsHelper.getInt("count_" + eventName, 0) + 1).apply();
    }

    public static long getWindowTimeFirstCount() {
        return PrefsHelper.getLong("s_w_f_c", 0L);
    }

    /** The counts by event name. */
    public static synchronized Bundle getEventCountBundle() {
        Bundle bundle = new Bundle();
        // A name whose count key is missing reads as 0.
        for (String name : PrefsHelper.getStringSet("_e_n_s", new HashSet<String>())) {
            bundle.putInt(name, PrefsHelper.getInt("count_" + name, 0));
        }
        return bundle;
    }

    /** Clears the counts and closes the counting window. */
    public static synchronized void clearEventCounts() {
        // One editor removes every count, the name set and the window start. Afterwards
        // getWindowTimeFirstCount returns 0, so the next countEvent opens a new window.
        android.content.SharedPreferences.Editor editor = PrefsHelper.getPrefs().edit();
        for (String name : PrefsHelper.getStringSet("_e_n_s", new HashSet<String>())) {
            editor.remove("count_" + name);
        }
        editor.remove("_e_n_s").remove("s_w_f_c").apply();
    }

    public static void addPageTime(String pageName, long duration) {
        addTo("s_p_t", pageName, duration);
    }

    public static HashMap<String, Long> getPageTimes() {
        return take("s_p_t");
    }

    public static synchronized void addActivityInterval(String pageName, long createTime, long resumeTime) {
        // Adds the gap between the two times to the page's sum; for example, create 1000 and
        // resume 4500 add 3500.
        addTo("s_a_i", pageName, resumeTime - createTime);
    }

    /** The total live time and the live time of each process. */
    public static synchronized Pair<Long, HashMap<String, Long>> getActivityIntervals() {
        // take empties the stored sums, so each interval is counted in only one returned total.
        HashMap<String, Long> intervals = take("s_a_i");
        long total = 0;
        for (long interval : intervals.values()) {
            total += interval;
        }
        return new Pair<Long, HashMap<String, Long>>(total, intervals);
    }

    public static void addSkippedSessionTime(long duration) {
        addTo("s_s_s", "", duration);
    }

    public static long getSkippedSessionTime() {
        // take gives an empty map when nothing was added, so the missing entry reads as 0.
        Long time = take("s_s_s").get("");
        return time == null ? 0L : time;
    }

    private static synchronized void addTo(String key, String name, long value) {
        try {
            // A missing key reads as "{}". For example, with {"a":5} stored, adding 3 to "a"
            // stores {"a":8}, and a new name starts from optLong's 0.
            JSONObject object = new JSONObject(PrefsHelper.getPrefs().getString(key, "{}"));
            object.put(String.valueOf(name), object.optLong(String.valueOf(name)) + value);
            PrefsHelper.getPrefs().edit().putString(key, object.toString()).apply();
        } catch (JSONException ignore) {
        }
    }

    /**
     * Reads every name and sum, then removes the key even when parsing failed. A corrupt value is
     * dropped, and a failure part-way returns only the entries read before it.
     */
    private static synchronized HashMap<String, Long> take(String key) {
        HashMap<String, Long> map = new HashMap<String, Long>();
        try {
            JSONObject object = new JSONObject(PrefsHelper.getPrefs().getString(key, "{}"));
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                String name = it.next();
                map.put(name, object.getLong(name));
            }
        } catch (JSONException ignore) {
        }
        PrefsHelper.getPrefs().edit().remove(key).apply();
        return map;
    }

    public static long getLastActiveUploadTime() {
        return PrefsHelper.getLong("s_l_a_u", 0L);
    }

    public static void setLastActiveUploadTime() {
        PrefsHelper.putLong("s_l_a_u", System.currentTimeMillis());
    }

    public static long getLastLaunchTime() {
        return PrefsHelper.getLong("s_l_l", 0L);
    }

    public static void setLastLaunchTime() {
        PrefsHelper.putLong("s_l_l", System.currentTimeMillis());
    }

    public static long getLastSessionOverTime() {
        return PrefsHelper.getLong("s_l_s_o", 0L);
    }

    public static void setLastSessionOverTime() {
        PrefsHelper.putLong("s_l_s_o", System.currentTimeMillis());
    }
}
