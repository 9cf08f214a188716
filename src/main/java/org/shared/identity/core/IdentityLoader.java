package org.shared.identity.core;

import android.content.Context;

import org.bridevo.prefs.ChannelManager;

/** Loads the client id once and keeps it for later checks. */
public class IdentityLoader {
    public static volatile String cachedId;

    private final Context context;

    public IdentityLoader(Context context) {
        this.context = context;
    }

    public String load() {
        cachedId = ChannelManager.getClientId(context);
        return cachedId;
    }
}
