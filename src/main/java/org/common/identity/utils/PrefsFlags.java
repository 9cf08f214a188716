package org.common.identity.utils;

import android.content.Context;

import org.bridevo.prefs.LocalPrefs;

/** Boolean flags kept in the "prefs_flags" preferences. */
public class PrefsFlags {
    private static final String P = "prefs_flags";

    /** True once the flag has been stored, whatever its value. */
    public static boolean isSet(Context context, String key) {
        return LocalPrefs.contains(context, P, key);
    }

    /** The stored value; false when never stored. */
    public static boolean getFlag(Context context, String key) {
        return LocalPrefs.getBoolean(context, P, key, false);
    }

    public static void setFlag(Context context, String key, boolean value) {
        LocalPrefs.putBoolean(context, P, key, value);
    }
}
