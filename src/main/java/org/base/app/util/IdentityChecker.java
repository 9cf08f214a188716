package org.base.app.util;

import android.content.Context;

import java.util.Map;

import org.b.identity.IdentityProvider;

/** Brings the stored identity parameters up to date with the app's current state. */
public class IdentityChecker {
    private final Context context;

    public IdentityChecker(Context context) {
        this.context = context;
    }

    public Map<String, String> check() {
        return IdentityProvider.buildIdentityParams(context);
    }
}
