/*
 * Groups the SdkSetting switches the service-side event core reads and offers one entry point to
 * load their stored values. Until load runs, each switch reads its value set in this run or else
 * its default.
 */
package org.alex.analytics;

/** The switches the event core reads in the service's process. */
public final class AnalyticsSwitches {
    /**
     * These are aliases, so ENABLE_UPLOAD_INNER_EVENT here is the same constant as
     * Feature.ENABLE_UPLOAD_INNER_EVENT.
     */
    public static final SdkSetting ENABLE_UPLOAD_INNER_EVENT = SdkSetting.ENABLE_UPLOAD_INNER_EVENT;
    public static final SdkSetting ENABLE_SCREEN_ON_OR_OFF_INNER_DOT = SdkSetting.ENABLE_SCREEN_ON_OR_OFF_INNER_DOT;
    public static final SdkSetting ENABLE_SCREEN_ON_OR_OFF_COUNT_DOT = SdkSetting.ENABLE_SCREEN_ON_OR_OFF_COUNT_DOT;
    public static final SdkSetting ENABLE_TRACK_SCREEN_ON_DURATION = SdkSetting.ENABLE_TRACK_SCREEN_ON_DURATION;
    public static final SdkSetting ENABLE_UPLOAD_HEARTBEAT_EVENT_SUPPORT_TIME_TICKS = SdkSetting.ENABLE_UPLOAD_HEARTBEAT_EVENT_SUPPORT_TIME_TICKS;

    /**
     * Call this before reading the switches so that values persisted in earlier runs take effect.
     */
    public static void load() {
        SettingsStore.load();
    }
}
