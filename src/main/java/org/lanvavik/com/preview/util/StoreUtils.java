/*
 * Helps send the user to an app store or a web page. It checks whether the Play Store installed
 * this app, opens urls either pinned to one app or with any handler, and reports whether an
 * activity started. It also builds the utm referrer string that is added to store links.
 */
package org.lanvavik.com.preview.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public final class StoreUtils {
    public static boolean isInstalledFromPlayStore(Context context) {
        String installer = null;
        try {
            installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (Exception ignore) {
        }
        // A failed lookup leaves installer null, which does not match, so the answer is false.
        return TextUtils.equals(installer, "com.android.vending");
    }

    public static boolean openUrl(Context context, String baseUrl, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(baseUrl));
        // With a null or empty packageName any app that handles the url may open it.
        if (!TextUtils.isEmpty(packageName)) {
            intent.setPackage(packageName);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            // A missing handler or any other start failure returns false instead of throwing, so
            // callers can try another target.
            return false;
        }
    }

    public static boolean openUrl(Context context, String baseUrl, boolean market) {
        // With market true, the Play Store app is tried first and any handler second; with false,
        // any handler is tried directly.
        return market && openUrl(context, baseUrl, "com.android.vending") || openUrl(context, baseUrl, null);
    }

    public static String buildReferrer(Context context) {
        String packageName = context.getPackageName();
        try {
            // The campaign is the last dot-separated part of the package name, so a package ending
            // in .preview gives utm_source=Livewallpaper&utm_campaign=preview.
            return String.format(Locale.US, "utm_source=%s&utm_campaign=%s",
                    URLEncoder.encode("Livewallpaper", "UTF-8"), URLEncoder.encode(packageName.substring(packageName.lastIndexOf('.') + 1), "UTF-8"));
        } catch (UnsupportedEncodingException ignore) {
            return "&utm_source=".concat("Livewallpaper").concat("&utm_campaign=").concat(packageName.substring(packageName.lastIndexOf('.') + 1));
        }
    }
}
