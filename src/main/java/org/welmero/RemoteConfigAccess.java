/*
 * Reads integer items from the remote prefs, which hold them as strings; a missing or unparsable
 * value yields the given default.
 */
package org.welmero;

import org.bridevo.prefs.RemotePrefs;
import org.welmero.extention.PlanetNeptune;

/** Reads the remote config items that core.config.ConfigManager keeps. */
public class RemoteConfigAccess {
    public static final String PREFS = "neptune_config";

    public static int getIntConfig(String key, int defValue) {
        String value = RemotePrefs.getString(PlanetNeptune.getContext(), PREFS, key, null);
        try {
            return value == null ? defValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }
}
