/*
 * Produces a two-entry parameter map: a system-app flag and a random identifier whose lifetime is
 * tied to that flag. The last-seen flag and the identifier are both kept in preferences. Repeated
 * calls therefore return the same identifier until the flag flips or the stored value is missing.
 */
package org.b.identity;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.UUID;

import org.toolkit.identity.util.AppInfoUtils;
import org.toolkit.identity.util.PrefUtils;
import org.toolkit.identity.util.Star;

@SuppressWarnings({"WeakerAccess", "unused"})
public class IdentityProvider {
    /**
     * Builds the "psrs"/"psri" parameters; the stored random id is regenerated
     * whenever the flag changes or no id has been stored yet.
     */
    public static HashMap<String, String> buildIdentityParams(Context context) {
        HashMap<String, String> params = new HashMap<>();

        boolean isSystemApp = AppInfoUtils.isSystemApp(context);
        params.put("psrs", isSystemApp ? "1" : "0");

        String riKey = "pscci";
        String reKey = "pscce";
        boolean oldIsSystemApp = PrefUtils.getBoolean(context, reKey, false);
        String ri = PrefUtils.getString(context, riKey, null);
        boolean needOverride = false;

        // On a first run the stored flag defaults to false, so a non-system app skips this branch
        // and gets its id from the empty check below; the flag itself is written only when it
        // differs.
        if (oldIsSystemApp != isSystemApp) {
            ri = newRandomId();
            PrefUtils.putBoolean(context, reKey, isSystemApp);

            needOverride = true;
        }
        if (TextUtils.isEmpty(ri)) {
            ri = newRandomId();

            needOverride = true;
        }
        if (needOverride) {
            PrefUtils.putString(context, riKey, ri);
        }

        params.put("psri", ri);

        return params;
    }


    private static String newRandomId() {
        return Star.hash(UUID.randomUUID().toString());
    }

}
