package org.toolkit.identity.util;

import android.content.Context;

import org.bridevo.prefs.LocalPrefs;

/** Values in the "identity" preferences. */
public class PrefUtils {
    private static final String P = "identity";

    public static boolean getBoolean(Context context, String key, boolean def) {
        return LocalPrefs.getBoolean(context, P, key, def);
    }

    public static String getString(Context context, String key, String def) {
        return LocalPrefs.getString(context, P, key, def);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        LocalPrefs.putBoolean(context, P, key, value);
    }

    public static void putString(Context context, String key, String value) {
        LocalPrefs.putString(context, P, key, value);
    }
}
