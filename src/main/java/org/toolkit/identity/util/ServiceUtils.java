package org.toolkit.identity.util;

import android.content.Context;

public class ServiceUtils {
    /** The system service, or null when the lookup fails. */
    public static Object getSystemService(Context context, String name) {
        try {
            return context.getSystemService(name);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
