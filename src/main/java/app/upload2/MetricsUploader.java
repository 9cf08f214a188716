/*
 * Sends the per-name event counts from StatsStore at most once a day and clears them. uploadIfDue
 * holds the class lock while it checks the stored time, writes the new time and reports every
 * name.
 */
package app.upload2;

import android.content.Context;
import android.os.Bundle;

import analytics.tracker.EventReporter;
import analytics.tracker.ReflectiveAnalytics;
import app.analytics.util.PrefsHelper;
import app.analytics.util.StatsStore;

/** Once a day, sends the event counts kept by StatsStore (one event per name) and starts them again. */
public class MetricsUploader {
    public static synchronized void uploadIfDue(Context context, ReflectiveAnalytics appInfo) {
        long now = System.currentTimeMillis();
        long elapsed = now - PrefsHelper.getLong("m_u_t", 0L);
        // A negative elapsed time means the clock is earlier than the stored time; that counts as
        // due, so a clock set back does not hold the upload off.
        if (elapsed < 24 * 3600 * 1000L && elapsed >= 0) {
            return;
        }
        PrefsHelper.putLong("m_u_t", now);
        Bundle counts = StatsStore.getEventCountBundle();
        StatsStore.clearEventCounts();
        for (String name : counts.keySet()) {
            Bundle bundle = new Bundle();
            bundle.putString("event_name_s", name);
            bundle.putInt("event_count_l", counts.getInt(name));
            // Each name becomes its own report under the same numeric code, with the name and its
            // count in the bundle.
            EventReporter.getService().reportErrorCodeWithBundle(67297397, bundle);
        }
    }
}
