package org.alex.analytics;

import android.app.Application;
import android.os.RemoteException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import analytics.tracker.AnalyticsSdk;
import org.alex.analytics.biz.event.log.EventLogger;

/**
 * The app's entry to analytics: attach in Application.attachBaseContext, init in onCreate, then
 * log events through a named logger (getInstance() is the app's own, named by its package).
 */
public class AnalyticsClient {
    private static final Map<String, EventLogger> loggers = new ConcurrentHashMap<String, EventLogger>();

    public enum UploadMode { AUTO, EXPLICIT_ONLY }

    /** A callback that adds the app's own values to what the service collects. */
    public abstract static class Callback extends IAnalyticsCallback.Stub {
    }

    public static void attach(Application application) {
        AnalyticsSdk.init(application);
    }

    public static void init(Application application, Class<? extends AnalyticsConfig> config) {
        AnalyticsSdk.install(application, config);
    }

    public static void setDebug(boolean debug) {
        AnalyticsSdk.setDebugEnabled(debug);
    }

    public static void setIntOption(SdkSetting option, int value) {
        AnalyticsSdk.setSettingValue(option, value);
    }

    public static void setBooleanOption(SdkSetting option, boolean value) {
        AnalyticsSdk.setSettingValue(option, value ? 1 : 0);
    }

    public static EventLogger getInstance() {
        return getLogger(AnalyticsSdk.getAppContext().getPackageName());
    }

    public static EventLogger get(String name) {
        return getLogger(name);
    }

    public static EventLogger getLogger(String name) {
        return loggers.computeIfAbsent(name, EventLogger::new);
    }

    public static boolean isOptedIn() {
        return AnalyticsSdk.isTrackingEnabled();
    }

    public static void optIn() {
        setUploadEnabled(true);
    }

    /** Events are still kept, but none is uploaded until optIn. */
    public static void optOut() {
        setUploadEnabled(false);
    }

    private static void setUploadEnabled(boolean enabled) {
        try {
            final IAnalyticsService service = AnalyticsSdk.getRemoteService(AnalyticsSdk.getAppContext());
            if (service != null) {
                service.setUploadEnabled(enabled);
            }
        } catch (RemoteException ignore) {
        }
    }
}
