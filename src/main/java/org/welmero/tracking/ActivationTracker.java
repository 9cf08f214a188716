package org.welmero.tracking;

import android.content.Context;

import org.welmero.extention.PrefHelper;

/** Keeps the time of the first start of the tracked process. */
public class ActivationTracker {
    public static void track(Context context) {
        if (PrefHelper.getLong(context, "pref_first_activation_time", 0L) == 0L) {
            PrefHelper.putLong(context, "pref_first_activation_time", System.currentTimeMillis());
        }
    }
}
