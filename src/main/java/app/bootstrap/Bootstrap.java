package app.bootstrap;

import android.app.Application;

import app.analytics.util.StatsStore;

/** First steps of the install: the first start is taken as the install time. */
public class Bootstrap {
    public static void init(Application application) {
        if (StatsStore.getInstallTime() == 0) {
            StatsStore.setInstallTime(System.currentTimeMillis());
        }
    }
}
