/*
 * Builds the privacy policy request url from a fixed package name, the current locale's country
 * and language, this app's version code and the caller's type number.
 */
package org.lanvavik.com.preview.util;

import android.content.Context;

public final class PrivacyUrls {
    private static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception ex) {
            // Any failure to read the package info gives 0, so the url always gets a versionCode
            // value.
            return 0;
        }
    }

    public static String getPrivacyUrl(Context context, int type) {
        String packageName = "virtual.vendor.livewallpaper";
        // Both values come from the configuration locale, for example US and en for English in the
        // United States, and are appended to the url unencoded.
        String countryName = context.getResources().getConfiguration().locale.getCountry();
        String languageName = context.getResources().getConfiguration().locale.getLanguage();
        int versionCode = getVersionCode(context);
        return "http://privacy-api.vendor.example/policy/uri?packageName=" + packageName + "&countryCode=" + countryName + "&languageCode=" + languageName + "&versionCode=" + versionCode + "&type=" + type;
    }
}
