package org.common.identity.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Devices with no store but a browser are sent to the website. */
public class BrowserCheck {
    public static boolean shouldOpenWebsite(Context context) {
        if (MarketCheck.isAvailable(context)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
