package app.brirelor;

import android.content.Context;

import analytics.tracker.AppIdentity;
import analytics.tracker.ReflectiveAnalytics;
import org.brirelor.ShuMUtils;

/** Passes the app's state changes (screen on, network changed, process start, back- and foreground) to ShuM. */
public class ShuMReporter {
    public static void report(Context context, ReflectiveAnalytics appInfo, String state) {
        ShuMUtils.onEvent(context, AppIdentity.getAppId(context), appInfo == null ? null : appInfo.getChannel(), state, null);
    }
}
