package org.shared.identity.core;

import android.content.Context;

import org.bridevo.prefs.LocalPrefs;

/** Caps limited reports at a number per day. */
public class ReportLimiter {
    private static final String P = "report_limit";

    /** Counts one report and tells whether it is within today's limit. */
    public static synchronized boolean isAllowed(Context context, int limit) {
        long day = System.currentTimeMillis() / 86400000L;
        int count = LocalPrefs.getLong(context, P, "day", -1) == day ? LocalPrefs.getInt(context, P, "count", 0) : 0;
        if (count >= limit) {
            return false;
        }
        LocalPrefs.putLong(context, P, "day", day);
        LocalPrefs.putInt(context, P, "count", count + 1);
        return true;
    }
}
