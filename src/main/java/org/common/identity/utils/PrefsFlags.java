package org.common.identity.utils;

import android.content.Context;

import org.bridevo.prefs.LocalPrefs;

/** Boolean flags kept in the "prefs_flags" preferences. */
public class PrefsFlags {
    private static final String PREF_NAME = "prefs_flags";

    /** True once the flag has been stored, whatever its value. */
    public static boolean isSet(Context context, String key) {
        return LocalPrefs.contains(context, PREF_NAME, key);
    }

    /** The stored value; false when never stored. */
    public static boolean getFlag(Context context, String key) {
        return LocalPrefs.getBoolean(context, PREF_NAME, key, false);
    }

    public static void setFlag(Context context, String key, boolean value) {
        LocalPrefs.putBoolean(context, PREF_NAME, key, value);
    }
}
