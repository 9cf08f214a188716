/*
 * Reads and writes per-tag request timing in the private "neptune_tags" preferences, each value
 * under a prefix plus the tag. The success time is written through the caller's editor, so the
 * caller decides when it is applied along with its other changes.
 */
package plugin.core;

import android.content.Context;
import android.content.SharedPreferences;

/** Per-tag timing of the profile requests. */
public class TagPrefs {
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("neptune_tags", Context.MODE_PRIVATE);
    }

    public static int getInterval(Context context, String tag, int defValue) {
        return getPrefs(context).getInt("interval_" + tag, defValue);
    }

    public static long getTimeout(Context context, String tag, long defValue) {
        return getPrefs(context).getLong("timeout_" + tag, defValue);
    }

    /**
     * 0 means no success has been recorded for this tag.
     */
    public static long getLastSuccessTime(Context context, String tag) {
        return getPrefs(context).getLong("success_" + tag, 0L);
    }

    public static void putLastSuccessTime(SharedPreferences.Editor editor, String tag, long time) {
        editor.putLong("success_" + tag, time);
    }
}
