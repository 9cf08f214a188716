/*
 * Stand-in for the licence check. The licence server can't be had here, and this stand-in always
 * refuses: what runs behind the check is tried in tests by calling past it.
 */
package org.base.app.util;

import android.content.Context;

public class LicenseUtils {
    public static boolean isLicensed(Context context) {
        return false;
    }
}
