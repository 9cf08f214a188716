/*
 * Holds the loaded modules in one eagerly built singleton and reads whether the remote config has
 * suspended them. Registering a module also adds it as a PlanetNeptune listener, and registering
 * the same module again does nothing.
 */
package plugin.core;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bridevo.prefs.RemotePrefs;
import org.welmero.extention.PlanetNeptune;
import org.welmero.module.NeptuneModule;

/** The loaded modules; the config server can suspend their profile requests ("suspend" in the neptune prefs). */
public class ModuleRegistry {
    private static final ModuleRegistry instance = new ModuleRegistry();
    private final List<NeptuneModule> modules = new CopyOnWriteArrayList<>();

    public static ModuleRegistry getInstance() {
        return instance;
    }

    public void register(Context context, NeptuneModule module) {
        if (!modules.contains(module)) {
            modules.add(module);
            PlanetNeptune.addListener(module);
        }
    }

    public boolean isSuspended() {
        // Only the exact string "1" counts as suspended; a missing value (null) or any other value
        // reads as not suspended.
        return "1".equals(RemotePrefs.getString(PlanetNeptune.getContext(), "neptune", "suspend", null));
    }
}
