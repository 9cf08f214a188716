/*
 * Records, in the private "neptune_blocked" preferences, which update downloads must not start,
 * each under a key built from package name, record hash and version code. Callers build a BlockKey
 * with createKey, then block, unblock or query it through the one process-wide instance, which is
 * built from the application context.
 */
package org.welmero.update;

import android.content.Context;
import android.content.SharedPreferences;

/** The update downloads that must not start, such as one the user has just installed. */
public class DownloadBlocker {
    private static DownloadBlocker instance;
    private final SharedPreferences prefs;

    private DownloadBlocker(Context context) {
        prefs = context.getSharedPreferences("neptune_blocked", Context.MODE_PRIVATE);
    }

    public static synchronized DownloadBlocker getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadBlocker(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Any change of hash or version gives a different key. For example, a block on version 12 of a
     * package does not stop version 13.
     */
    public static BlockKey createKey(String packageName, String hash, int versionCode) {
        return new BlockKey(packageName + '|' + hash + '|' + versionCode);
    }

    public void block(BlockKey key) {
        prefs.edit().putBoolean(key.value, true).apply();
    }

    public void unblock(BlockKey key) {
        prefs.edit().remove(key.value).apply();
    }

    public boolean isBlocked(BlockKey key) {
        return prefs.getBoolean(key.value, false);
    }

    public static class BlockKey {
        final String value;

        BlockKey(String value) {
            this.value = value;
        }
    }
}
