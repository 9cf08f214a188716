package org.alex.analytics;

/** The options an app sets through AnalyticsClient.setIntOption and setBooleanOption. */
public final class AnalyticsOptions {
    /** Set in seconds. */
    public static final SdkSetting MAX_INTERVAL_MILLISECOND_FOR_ALL_ACTIVITY_STOPPED = SdkSetting.MAX_INTERVAL_MILLISECOND_FOR_ALL_ACTIVITY_STOPPED;
    public static final SdkSetting ENABLE_ALEX_MONITOR = SdkSetting.ENABLE_ALEX_MONITOR;

    public enum UploadType { AUTO, EXPLICIT_ONLY }
}
