/* Stand-in for an outside SDK's start: that SDK can't be had here, so starting it does nothing. */
package com.sdk;

import android.content.Context;

public class SdkInitializer {
    public static void init(Context context) {
    }
}
