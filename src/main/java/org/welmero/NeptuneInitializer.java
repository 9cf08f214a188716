package org.welmero;

import android.app.Application;
import android.content.Context;

import analytics.tracker.AppIdentity;
import org.brirelor.ShuMUtils;
import org.welmero.extention.PlanetNeptune;

/** The app's entry points into the library. */
public class NeptuneInitializer {
    public static void installShuMu(Context context) {
        ShuMUtils.install(context, AppIdentity.getAppId(context), AppIdentity.getChannelId(context));
    }

    public static void initApplicationWithConfig(Application application, NeptuneConfig config) {
        PlanetNeptune.initialize(application);
        PlanetNeptune.install(application, config);
    }

    /** Called when the main screen starts. */
    public static void initPlanet() {
        PlanetNeptune.startMainActivity();
    }

    /** A new instance of the named class, or null when it is missing or can't be made. */
    public static Object newInstanceOf(String className) {
        try {
            return Class.forName(className).newInstance();
        } catch (Throwable e) {
            return null;
        }
    }

    public static void startLicensedServices(Context context) {
        PlanetNeptune.getInstance().refreshPending();
    }
}
