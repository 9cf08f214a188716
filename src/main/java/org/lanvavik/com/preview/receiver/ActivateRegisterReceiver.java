/*
 * Logs one analytics event per broadcast when reporting is allowed. The event is tagged with this
 * package and, for the two recognised launcher names, a type.
 */
package org.lanvavik.com.preview.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import org.alex.analytics.AnalyticsClient;
import org.toolkit.identity.util.AppInfoUtils;

public class ActivateRegisterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // Checked first so no bundle is built when reporting is off.
        if (!AppInfoUtils.canReport(context)) {
            return;
        }

        String packageName = intent.getStringExtra("packagename");
        Bundle bundle = new Bundle();
        bundle.putString("name_s", "launcher_activate");
        bundle.putString("package_s", context.getPackageName());
        // Any other or missing packagename leaves type_s unset, but the event is still logged.
        if (TextUtils.equals(packageName, "com.lanvavik.launcher.pro")) {
            bundle.putString("type_s", "apus_pro");
        } else if (TextUtils.equals(packageName, "com.lanvavik.launcher")) {
            bundle.putString("type_s", "apus");
        }
        AnalyticsClient.get("fantasy").logEvent(67244405,
                bundle);

    }
}
