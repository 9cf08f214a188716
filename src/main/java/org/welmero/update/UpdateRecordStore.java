package org.welmero.update;

import android.content.Context;
import android.content.SharedPreferences;

import org.welmero.model.Records.ReferrerRecord;

/** The update records by package: the offered version, its download and the user's upgrade flags. */
public class UpdateRecordStore {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("neptune_update", Context.MODE_PRIVATE);
    }

    /** The stored record, or an empty one for packageName. */
    public static ReferrerRecord getInfo(Context context, String packageName) {
        SharedPreferences prefs = prefs(context);
        return new ReferrerRecord(packageName, prefs.getString(packageName + "_vn", null),
                prefs.getInt(packageName + "_vc", 0), prefs.getString(packageName + "_url", null),
                prefs.getLong(packageName + "_size", 0L), prefs.getString(packageName + "_md5", null),
                null, null, null, 0, false, 0, 0L, 0L, 0L, 0, null, null, null, 0);
    }

    public static String computeHash(ReferrerRecord record) {
        return Integer.toHexString((record.packageName + '|' + record.versionCode + '|' + record.downloadUrl + '|' + record.md5).hashCode());
    }

    /** -1 while the user has not started an upgrade of packageName. */
    public static int getFlags(Context context, String packageName) {
        return prefs(context).getInt(packageName + "_flags", -1);
    }

    /** The version that was installed before the upgrade. */
    public static int getVersionCode(Context context, String packageName) {
        return prefs(context).getInt(packageName + "_prev_vc", 0);
    }

    public static void clearInfo(Context context, String packageName) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String key : new String[]{"_vn", "_vc", "_url", "_size", "_md5", "_flags", "_prev_vc"}) {
            editor.remove(packageName + key);
        }
        editor.apply();
    }
}
