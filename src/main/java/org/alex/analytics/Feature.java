package org.alex.analytics;

/** The features the event core turns on or off. */
public final class Feature {
    /** The Alex ping, the monitor an app turns off with AnalyticsOptions.ENABLE_ALEX_MONITOR. */
    public static final SdkSetting ENABLE_ALEX = SdkSetting.ENABLE_ALEX_MONITOR;
    public static final SdkSetting ENABLE_NEW_INSTALL_STRATEGY = SdkSetting.ENABLE_NEW_INSTALL_STRATEGY;
    public static final SdkSetting ENABLE_UPLOAD_INNER_EVENT = SdkSetting.ENABLE_UPLOAD_INNER_EVENT;
    public static final SdkSetting ENABLE_PROCESS_START_INNER_DOT = SdkSetting.ENABLE_PROCESS_START_INNER_DOT;
    public static final SdkSetting ENABLE_TRACK_APP_USE_TIME = SdkSetting.ENABLE_TRACK_APP_USE_TIME;
    public static final SdkSetting ENABLE_TRACK_APP_LIVE_TIME = SdkSetting.ENABLE_TRACK_APP_LIVE_TIME;
    public static final SdkSetting ENABLE_TRACK_SCREEN_ON_DURATION = SdkSetting.ENABLE_TRACK_SCREEN_ON_DURATION;
}
