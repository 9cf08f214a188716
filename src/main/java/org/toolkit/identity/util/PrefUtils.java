/*
 * Thin wrappers that read and write boolean and string values through LocalPrefs, so callers pass
 * only the key and a default.
 */
package org.toolkit.identity.util;

import android.content.Context;

import org.bridevo.prefs.LocalPrefs;

/** Values in the "identity" preferences. */
public class PrefUtils {
    /**
     * Every method here uses this one preference file name.
     */
    private static final String PREF_NAME = "identity";

    public static boolean getBoolean(Context context, String key, boolean def) {
        return LocalPrefs.getBoolean(context, PREF_NAME, key, def);
    }

    public static String getString(Context context, String key, String def) {
        return LocalPrefs.getString(context, PREF_NAME, key, def);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        LocalPrefs.putBoolean(context, PREF_NAME, key, value);
    }

    public static void putString(Context context, String key, String value) {
        LocalPrefs.putString(context, PREF_NAME, key, value);
    }
}
