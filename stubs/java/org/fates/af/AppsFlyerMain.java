/*
 * Stand-in for the attribution SDK. It can't be had here and talks to no server: it keeps what
 * the app hands it (the listener, the licence switch, the install referrer and the activity
 * reports) so that the app's code runs through it.
 */
package org.fates.af;

import android.content.Context;
import android.content.Intent;

public class AppsFlyerMain {
    public static final String AF_PROP_FILE_NAME = "af.properties";

    static StatisticsListener listener;
    static boolean judgeLicense;
    static boolean initialized;
    static String referrer;
    static int activeReports;

    public static void setStatisticsListener(StatisticsListener statisticsListener) {
        listener = statisticsListener;
    }

    public static void enableJudgeLicenseFunction(boolean enable) {
        judgeLicense = enable;
    }

    public static void init(Context context) {
        initialized = true;
    }

    public static synchronized void reportActive(Context context, boolean force) {
        activeReports++;
    }

    public static void receive(Context context, Intent intent) {
        referrer = intent.getStringExtra("referrer");
    }
}
