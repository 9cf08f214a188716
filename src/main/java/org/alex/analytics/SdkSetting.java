package org.alex.analytics;

/**
 * The SDK's settings. A setting is addressed across the service by its ordinal; its current
 * value lives in SettingsStore and falls back to the default given here. A value set for a
 * setting with a scale is multiplied by it (seconds to milliseconds).
 */
public enum SdkSetting {
    ENABLE_ALEX(1),
    ENABLE_ALEX_MONITOR(1),
    ENABLE_DEBUG_LOGGER(0),
    ENABLE_UPLOAD_INNER_EVENT(1),
    ENABLE_ACTIVITY_TRACKER_WHITE_LIST(0),
    ENABLE_TRACK_APP_LIVE_TIME(1),
    ENABLE_TRACK_APP_USE_TIME(1),
    ENABLE_TRACK_SCREEN_ON_DURATION(1),
    ENABLE_SCREEN_ON_OR_OFF_INNER_DOT(0),
    ENABLE_SCREEN_ON_OR_OFF_COUNT_DOT(0),
    ENABLE_UPLOAD_HEARTBEAT_EVENT_SUPPORT_TIME_TICKS(0),
    ENABLE_NEW_INSTALL_STRATEGY(1),
    ENABLE_PROCESS_START_INNER_DOT(1),
    MAX_INTERVAL_MILLISECOND_FOR_ALL_ACTIVITY_STOPPED(30 * 60 * 1000L, 1000),
    MAX_EVENT_COUNT_FOR_UPLOAD(100),
    MAX_RECORD_COUNT_FOR_UPLOADING_AT_NORMAL_USE(30),
    MAX_INTERVAL_MILLISECOND_FOR_UPLOADING_SUCCESS_AT_NORMAL_USE(30 * 60 * 1000L),
    MAX_INTERVAL_MILLISECOND_FOR_UPLOADING_FAILURE_AT_NORMAL_USE(10 * 60 * 1000L);

    private final long defaultValue;
    private final int scale;

    SdkSetting(long defaultValue) {
        this(defaultValue, 1);
    }

    SdkSetting(long defaultValue, int scale) {
        this.defaultValue = defaultValue;
        this.scale = scale;
    }

    public long getDefaultLong() {
        return defaultValue;
    }

    public boolean getDefaultBoolean() {
        return defaultValue != 0;
    }

    int getScale() {
        return scale;
    }

    /** The current value, read in the service's process. */
    public long getValue() {
        return SettingsStore.getLong(ordinal());
    }

    public boolean isOn() {
        return SettingsStore.getBoolean(ordinal());
    }

    public boolean isEnabled() {
        return isOn();
    }
}
