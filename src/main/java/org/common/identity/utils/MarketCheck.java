package org.common.identity.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Whether an app store can open market links on this device. */
public class MarketCheck {
    public static boolean isAvailable(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
