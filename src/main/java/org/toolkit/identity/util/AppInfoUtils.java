/*
 * Checks whether the app is a system app, counting updated system apps, and whether reporting is
 * permitted, which requires a non-zero "certificated" int in the "theme_share_pre" prefs.
 */
package org.toolkit.identity.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import org.common.identity.prefs.PrefWriter;

public class AppInfoUtils {
    public static boolean isSystemApp(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return info != null && (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    /** Reporting is allowed once the user has accepted the privacy terms. */
    public static boolean canReport(Context context) {
        return PrefWriter.getInt("theme_share_pre", context, "certificated", 0) != 0;
    }
}
