/*
 * Static wrappers over one private preferences file that the analytics code reads and writes
 * through. Each call fetches the file again from the context held by AnalyticsSdk, so the SDK must
 * have its app context before any call.
 */
package app.analytics.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

import analytics.tracker.AnalyticsSdk;

/** The analytics service's own preferences. */
public class PrefsHelper {
    public static SharedPreferences getPrefs() {
        return AnalyticsSdk.getAppContext().getSharedPreferences("alex_prefs", Context.MODE_PRIVATE);
    }

    public static int getInt(String key, int defValue) {
        return getPrefs().getInt(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        return getPrefs().getLong(key, defValue);
    }

    public static Set<String> getStringSet(String key, Set<String> defValues) {
        return getPrefs().getStringSet(key, defValues);
    }

    public static void putInt(String key, int value) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a get
        // right after sees the new value.
        getPrefs().edit().putInt(key, value).apply();
    }

    public static void putLong(String key, long value) {
        getPrefs().edit().putLong(key, value).apply();
    }
}
