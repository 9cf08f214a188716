/*
 * Each public method looks packages up through one shared helper that turns a missing package or a
 * failed lookup into null, then maps null to 0, null or false. getVersionCode and getVersionName
 * always ask about the running app itself. isInstalled and the two install-time methods take any
 * package name.
 */
package org.base.identity.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** Reads version and install data of installed packages; 0, null or false when unknown. */
public class PackageUtils {
    private static PackageInfo getInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }

    public static boolean isInstalled(Context context, String packageName) {
        return getInfo(context, packageName) != null;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getInfo(context, context.getPackageName());
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getInfo(context, context.getPackageName());
        return info == null ? null : info.versionName;
    }

    public static long getFirstInstallTime(Context context, String packageName) {
        PackageInfo info = getInfo(context, packageName);
        return info == null ? 0 : info.firstInstallTime;
    }

    /** Time of the current install, an update included. */
    public static long getInstallTime(Context context, String packageName) {
        PackageInfo info = getInfo(context, packageName);
        return info == null ? 0 : info.lastUpdateTime;
    }
}
