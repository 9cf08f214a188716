/*
 * Static helpers that read and write the app's SharedPreferences files by name in MODE_PRIVATE,
 * opening a new editor for each write call. Single-value writes, remove and clear use apply, so
 * in-memory values change at once and the disk write happens later. putBundle and putAll use
 * commit, which writes synchronously, and their success result is dropped. RemotePrefs.getAll
 * calls getAll here when PrefsClient.isLocalMode is set.
 */
package org.bridevo.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Map;
import java.util.Set;

public class LocalPrefs {
    public static float getFloat(Context context, String prefName, String key, float def) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
                .getFloat(key, def);
    }

    public static int getInt(Context context, String prefName, String key, int def) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
                .getInt(key, def);
    }

    public static long getLong(Context context, String prefName, String key, long def) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
                .getLong(key, def);
    }

    public static String getString(Context context, String prefName, String key, String def) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
                .getString(key, def);
    }

    /**
     * The map comes straight from SharedPreferences and must not be modified. A file with no
     * entries gives an empty map, not null.
     */
    public static Map<String, ?> getAll(Context context, final String prefName) {
            return context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
                    .getAll();
    }

    /**
     * Returns null when the key is missing. The returned set should not be modified, because
     * SharedPreferences may hand back its own instance.
     */
    public static Set<String> getStringSet(Context context, String prefName, String key) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getStringSet(key, null);
    }

    /**
     * Copies only Integer, String, Long, Float and Boolean values; null values and any other type
     * are skipped without error. All copied keys land in a single commit, so other readers in this
     * process see either none of them or all of them.
     */
    public static void putBundle(Context context, String prefName, Bundle bundle) {
        SharedPreferences.Editor editor =
                context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        Set<String> keys = bundle.keySet();

        for (String key : keys) {
            Object value = bundle.get(key);
            if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            }
        }
        editor.commit();
    }

    /**
     * A null value removes the key, as with any SharedPreferences put of null.
     */
    public static void putStringSet(Context context, String prefName, String key, Set<String> value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        editor.putStringSet(key, value);
        editor.apply();
    }

    /**
     * Each key and value is cast to String, so a map holding other types throws ClassCastException
     * before the commit and leaves the file unchanged. A null value removes its key, just as
     * putString with null does.
     */
    public static void putAll(Context context, String prefName, Map map) {
        SharedPreferences.Editor editor =
                context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        for (Object key : map.keySet()) {
            Object value = map.get(key);
            editor.putString((String) key, (String) value);
        }
        editor.commit();
    }

    public static boolean getBoolean(Context context, String prefName, String key, boolean def) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
                .getBoolean(key, def);
    }

    /**
     * Removes every key in the named file. The disk write happens asynchronously, as with the
     * other apply calls.
     */
    public static void clear(Context context, String prefName) {
        SharedPreferences.Editor e = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        e.clear();
        e.apply();
    }

    public static void remove(Context context, String prefName, String key) {
        SharedPreferences.Editor e = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        e.remove(key);
        e.apply();
    }

    public static void putFloat(Context context, String prefName, String key, float val) {
        SharedPreferences.Editor e = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        e.putFloat(key, val);
        e.apply();
    }

    public static void putInt(Context context, String prefName, String key, int val) {
        SharedPreferences.Editor e = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        e.putInt(key, val);
        e.apply();
    }

    public static void putLong(Context context, String prefName, String key, long val) {
        SharedPreferences.Editor e = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        e.putLong(key, val);
        e.apply();
    }

    public static void putString(Context context, String prefName, String key, String val) {
        SharedPreferences.Editor e = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        e.putString(key, val);
        e.apply();
    }

    public static void putBoolean(Context context, String prefName, String key, boolean val) {
        SharedPreferences.Editor e = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        e.putBoolean(key, val);
        e.apply();
    }

    /**
     * True for a key of any stored type, whichever helper here wrote it.
     */
    public static boolean contains(Context context, String prefName, String key) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).contains(key);
    }
}
