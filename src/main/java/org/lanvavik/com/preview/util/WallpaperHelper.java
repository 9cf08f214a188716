/*
 * Static helpers that open the system live wallpaper picker and check whether the default locale
 * is laid out right to left.
 */
package org.lanvavik.com.preview.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

public final class WallpaperHelper {
    public static void openWallpaperChooser(Context context, int requestCode) {
        try {
            Intent intent = new Intent();
            // Above API 15 the intent names this app's CoreWallpaperService as the live wallpaper
            // to set; older versions can only open the general chooser.
            if (Build.VERSION.SDK_INT > 15) {
                ComponentName component = new ComponentName(
                        context.getPackageName(), "com.lanvavik.livewallpaper.core.CoreWallpaperService");
                intent.setAction("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
                intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", component);
            } else {
                intent.setAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
            }

            // Only an Activity can start for a result; with any other context nothing is opened
            // and no error is reported.
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            }

        } catch (Exception e) {
            // A missing picker or other failure is only printed, so callers get no result from the
            // call.
            e.printStackTrace();
        }
    }

    public static boolean isRtl() {
        // getLayoutDirectionFromLocale only exists from API 17.
        return Build.VERSION.SDK_INT >= 17 && TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }
}
