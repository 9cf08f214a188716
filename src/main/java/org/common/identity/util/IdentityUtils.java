package org.common.identity.util;

import android.content.Context;
import android.provider.Settings;

/** Device-derived client id used when none has been assigned. */
public class IdentityUtils {
    public static String getClientId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
