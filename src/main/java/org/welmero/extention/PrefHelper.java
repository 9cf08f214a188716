/*
 * Static helpers over one private SharedPreferences file named "neptuneplus_pref". putBoolean and
 * saveBundle write synchronously with commit, while putLong writes asynchronously with apply.
 */
package org.welmero.extention;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Set;

public class PrefHelper {
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("neptuneplus_pref", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }

    /**
     * All or nothing: if any value is not a String, Long or Integer (null included), nothing from
     * the bundle is written. For example, a bundle holding a String and a Boolean saves neither.
     * An empty bundle returns at once.
     */
    public static void saveBundle(Context context, Bundle bundle) {
        Set<String> keys = bundle.keySet();
        if (keys.size() == 0) {
            return;
        }
        SharedPreferences pref = getPrefs(context);
        SharedPreferences.Editor editor = pref.edit();
        Object value;
        boolean ok = true;
        for (String k : keys) {
            value = bundle.get(k);
            if (value instanceof String) {
                editor.putString(k, (String) value);
            } else if (value instanceof Long) {
                editor.putLong(k, (Long) value);
            } else if (value instanceof Integer) {
                editor.putInt(k, (Integer) value);
            } else {
                ok = false;
            }
        }
        if (ok) {
            editor.commit();
        }
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPrefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static long getLong(Context context, String key, long defValue) {
        return getPrefs(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putLong(key, value);
        // apply returns before the write reaches disk; a read in the same process still sees the
        // new value.
        editor.apply();
    }

    /**
     * A missing key reads as 0, so two absent keys compare equal, and so do an absent key and a
     * stored 0.
     */
    public static boolean areLongsEqual(Context context, String key1, String key2) {
        SharedPreferences pref = getPrefs(context);
        long v1 = pref.getLong(key1, 0);
        long v2 = pref.getLong(key2, 0);
        return v1 == v2;
    }
}
