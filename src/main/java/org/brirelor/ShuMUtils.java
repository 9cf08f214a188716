/*
 * Static entry points that take a context, app key and channel, kept by the Keep annotation; every
 * body here does nothing, returning null or zero where a value is due, so callers must tolerate
 * null maps and query IDs.
 */
package org.brirelor;

import android.content.Context;
import android.support.annotation.Keep;

import java.util.Map;

@Keep
public class ShuMUtils {
    private static final String TAG = "ShuMUtils";

    public static void init(Context context, String appKey) {
    }

    @SuppressWarnings("rawtypes")
    public static Map onEvent(Context context, String appKey, String channel,
            String extra, DUListener listener) {
        return null;
    }

    public static void install(Context context, String appKey, String channel) {
    }

    public static int setData(String key, String value) {
        return 0;
    }

    public static String getQueryID(Context context, String appKey, String channel) {
        return null;
    }

    public static void go(Context context, String appKey, String channel) {
    }

}
