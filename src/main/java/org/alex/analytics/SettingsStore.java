package org.alex.analytics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.analytics.util.PrefsHelper;

/** Holds the values set for SdkSettings in the service's process, kept in the prefs for later runs. */
public class SettingsStore {
    private static final Map<Integer, Long> values = new ConcurrentHashMap<Integer, Long>();

    public static void set(int key, int value) {
        long scaled = (long) value * SdkSetting.values()[key].getScale();
        values.put(key, scaled);
        PrefsHelper.putLong("s_s_" + key, scaled);
    }

    public static long getLong(int key) {
        Long value = values.get(key);
        return value != null ? value : SdkSetting.values()[key].getDefaultLong();
    }

    public static boolean getBoolean(int key) {
        return getLong(key) != 0;
    }

    /** Reads the values stored by earlier runs; values set in this run win. */
    static void load() {
        for (SdkSetting setting : SdkSetting.values()) {
            String name = "s_s_" + setting.ordinal();
            if (PrefsHelper.getPrefs().contains(name) && !values.containsKey(setting.ordinal())) {
                values.put(setting.ordinal(), PrefsHelper.getLong(name, setting.getDefaultLong()));
            }
        }
    }
}
