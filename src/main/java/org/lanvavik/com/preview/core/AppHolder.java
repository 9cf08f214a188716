/*
 * Runs application startup in two phases driven by LiveApplication. While the base context is
 * attached, it sets up preferences, attaches analytics and runs the installShuMu step. In onCreate
 * it configures analytics with AnalyticsConfig, then builds a NeptuneConfig that forwards backup
 * events to analytics, reports the app tag as its version and names its server endpoints, with
 * sync and backup turned off.
 */
package org.lanvavik.com.preview.core;

import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;

import org.alex.analytics.AnalyticsClient;
import org.alex.analytics.AnalyticsOptions;
import org.bridevo.prefs.RemotePrefs;
import org.lausanne.Lausanne;
import org.welmero.NeptuneConfig;
import org.welmero.NeptuneInitializer;
import org.welmero.config.PersistConfig;
import org.welmero.event.BackupProfile;

@SuppressWarnings("WeakerAccess")
public final class AppHolder {
    final Application application;

    AppHolder(Application application) {
        this.application = application;
    }

    void onAttachBaseContext() {
        RemotePrefs.init(application);

        AnalyticsClient.attach(application);

        NeptuneInitializer.installShuMu(application);
    }

    void onCreate() {
        Lausanne.init(application);

        AnalyticsClient.setDebug(false);

        AnalyticsClient.init(application, AnalyticsConfig.class);
        // One hour converted with toSeconds, so the value passed is 3600.
        AnalyticsClient.setIntOption(AnalyticsOptions.MAX_INTERVAL_MILLISECOND_FOR_ALL_ACTIVITY_STOPPED,
                (int) TimeUnit.HOURS.toSeconds(1));
        AnalyticsClient.setBooleanOption(AnalyticsOptions.ENABLE_ALEX_MONITOR, false);

        NeptuneConfig config = new NeptuneConfig(application.getPackageName()) {
            @Override
            protected BackupProfile createBackupProfile() {
                return new BackupProfile() {
                    @Override
                    public void onEvent(int eventId, String name, Bundle bundle) {
                        // Each backup event goes to the analytics logger chosen by the event's
                        // name, carrying its id and bundle.
                        AnalyticsClient.get(name).logEvent(eventId, bundle);
                    }
                };
            }

            @Override
            public String getClientVersion() {
                return LiveApplication.getAppTag();
            }

            @Override
            public PersistConfig getServerConfig() {
                return new PersistConfig("http://r.example", "http://u.example",
                        "/v1/r/ra", "/v2/c/u", "/v2/f/u");
            }
        };
        // Both flags are set before initApplicationWithConfig receives the finished config.
        config.setSyncEnabled(false);
        config.setBackupEnabled(false);
        NeptuneInitializer.initApplicationWithConfig(application, config);
    }
}
