/*
 * Picks a launcher package to open once the wallpaper chooser returns. findLauncherPackage gathers
 * two fixed package names, if they are installed, together with every package that has a broadcast
 * receiver matching a theme-identify intent. It sorts the result with PackageOrderComparator and
 * stores the first entry in packageName. The host activity reads the public fields directly.
 */
package org.lanvavik.com.preview.contract.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.lanvavik.com.preview.contract.PreviewContract;
import org.lanvavik.com.preview.core.PackageOrderComparator;
import org.base.identity.utils.PackageUtils;

public final class LauncherFinder {
    /**
     * Used for package queries here and, in the host, for launching the found package.
     */
    public Context context;
    /**
     * Null until a search finds a package. A later search that finds nothing leaves the old value
     * in place.
     */
    public String packageName;
    public PreviewContract.Callback callback;

    public LauncherFinder(final Context context, final PreviewContract.Callback callback) {
        this.callback = callback;
        this.context = context;
    }

    /**
     * 查找可用的桌面包名，找到时记录排序后的第一个包名.
     */
    public final boolean findLauncherPackage() {
        final PackageOrderComparator packageOrderComparator = new PackageOrderComparator();

        // 桌面包名集合，谨防集合中包名显示出现重复
        final Set<String> launchers = new HashSet<>();
        final PackageManager packageManager = context.getPackageManager();

        // 判断桌面正式版是否安装
        if (PackageUtils.isInstalled(context, "com.lanvavik.launcher")) {
            launchers.add("com.lanvavik.launcher");
        }

        // 判断桌面Pro版是否安装
        if (PackageUtils.isInstalled(context, "com.lanvavik.launcher.pro")) {
            launchers.add("com.lanvavik.launcher.pro");
        }

        // Only receivers whose filters match this action, category and data URI are returned.
        final Intent intent = new Intent();
        intent.setAction("com.lanvavik.theme.unity.IDENTIFY");
        intent.addCategory("com.lanvavik.theme.unity.DEFAULT");
        intent.setData(Uri.parse("apustheme://"));

        // 查询符合条件的广播
        final List<ResolveInfo> resolveInfos = packageManager.queryBroadcastReceivers(intent, 0);
        // A null or empty result adds nothing, and the search falls back to the two fixed names.
        if (resolveInfos != null && !resolveInfos.isEmpty()) {
            for (ResolveInfo ri : resolveInfos) {
                String pkgString = ri.activityInfo.packageName;
                // The set already drops duplicates, so a package found both by name and by
                // receiver is counted once.
                if (!launchers.contains(pkgString)) {
                    launchers.add(pkgString);
                }
            }
        }

        List<String> launchersList = null;
        if (!launchers.isEmpty()) {
            final List<String> packageNameList = new ArrayList<>(launchers);
            // HashSet order is arbitrary, so sorting makes the chosen package depend only on the
            // comparator.
            Collections.sort(packageNameList, packageOrderComparator.comparator);
            launchersList = new ArrayList<>();
            for (final String packageName : packageNameList) {
                launchersList.add(packageName);
            }
        }

        // Returns true only when at least one package was gathered. In that case packageName holds
        // the first one after sorting.
        if (launchersList != null && !launchersList.isEmpty()) {
            packageName = launchersList.get(0);
            return true;
        }

        return false;
    }
}
