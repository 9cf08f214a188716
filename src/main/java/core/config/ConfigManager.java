/*
 * Registers one listener with PlanetNeptune and copies the items of each remote config into the
 * RemotePrefs store named by RemoteConfigAccess.PREFS. Each item is stored as a string under its
 * own key. The other callbacks do nothing, and getTags returns no tags.
 */
package core.config;

import java.util.List;

import org.bridevo.prefs.RemotePrefs;
import org.welmero.RemoteConfigAccess;
import org.welmero.extention.PlanetNeptune;
import org.welmero.model.ReferrerResult;
import org.welmero.model.RemoteConfig;
import org.welmero.module.NeptuneModule;

/** Keeps the items of every remote config that arrives, for RemoteConfigAccess to read. */
public class ConfigManager implements NeptuneModule {
    private static boolean registered;

    public static synchronized void register() {
        // registered stays false when addListener returns false, so a later call tries again; the
        // lock keeps two threads from adding two listeners.
        if (!registered) {
            registered = PlanetNeptune.addListener(new ConfigManager());
        }
    }

    @Override
    public void onRemoteConfig(RemoteConfig config) {
        if (config == null || config.items == null) {
            return;
        }
        for (String key : config.items.keySet()) {
            // A key seen again overwrites its earlier value, and keys absent from a newer config
            // keep their stored values.
            RemotePrefs.putString(PlanetNeptune.getContext(), RemoteConfigAccess.PREFS, key, config.items.getString(key));
        }
    }

    @Override
    public void onActivation(ReferrerResult activation) {
    }

    @Override
    public void onRemoteFile(String fileName, String filePath) {
    }

    @Override
    public void onGlobalConfig(List<String> moduleTags) {
    }

    @Override
    public String[] getTags() {
        return new String[0];
    }

    @Override
    public int getInterval(String tag) {
        return 3600;
    }

    @Override
    public int getTimeout(String tag) {
        return 0;
    }
}
