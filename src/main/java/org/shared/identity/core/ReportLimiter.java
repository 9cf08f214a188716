package org.shared.identity.core;

import android.content.Context;
import android.text.format.DateUtils;

import org.bridevo.prefs.LocalPrefs;

/** Caps limited reports at a number per day. */
public class ReportLimiter {
    private static final String PREF_NAME = "report_limit";

    /** Counts one report and tells whether it is within today's limit. */
    public static synchronized boolean isAllowed(Context context, int limit) {
        long day = System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS;
        int count = LocalPrefs.getLong(context, PREF_NAME, "day", -1) == day ? LocalPrefs.getInt(context, PREF_NAME, "count", 0) : 0;
        if (count >= limit) {
            return false;
        }
        LocalPrefs.putLong(context, PREF_NAME, "day", day);
        LocalPrefs.putInt(context, PREF_NAME, "count", count + 1);
        return true;
    }
}
