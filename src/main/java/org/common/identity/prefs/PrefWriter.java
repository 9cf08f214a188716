/*
 * Thin wrappers over LocalPrefs that take the file name first and the Context second, the reverse
 * of LocalPrefs' own argument order.
 */
package org.common.identity.prefs;

import android.content.Context;

import org.bridevo.prefs.LocalPrefs;

/** Int values in a named preference file. */
public class PrefWriter {
    public static void putInt(String prefName, Context context, String key, int value) {
        LocalPrefs.putInt(context, prefName, key, value);
    }

    public static int getInt(String prefName, Context context, String key, int def) {
        return LocalPrefs.getInt(context, prefName, key, def);
    }
}
