package org.base.identity.config;

import android.content.Context;
import android.text.TextUtils;

import org.bridevo.prefs.ChannelManager;

public class IdentityConfig {
    /** True once the server has assigned this device a client id. */
    public static boolean isEnabled(Context context) {
        return !TextUtils.isEmpty(ChannelManager.getStoredClientId(context));
    }
}
