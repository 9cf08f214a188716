package org.welmero.update;

import android.content.Context;

import org.base.identity.utils.PackageUtils;

/** Drops the update record once its version, or a newer one, is installed. */
public class UpdateQueue {
    public static void cleanupQueue(Context context) {
        String packageName = context.getPackageName();
        int offered = UpdateRecordStore.getInfo(context, packageName).versionCode;
        if (offered > 0 && offered <= PackageUtils.getVersionCode(context)) {
            UpdateRecordStore.clearInfo(context, packageName);
        }
    }
}
