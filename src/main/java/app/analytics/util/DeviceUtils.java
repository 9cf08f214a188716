package app.analytics.util;

import android.content.Context;

import org.b.identity.network.NetworkTypeUtil;

public class DeviceUtils {
    /** -1 without network, 9 on wifi, else the mobile class. */
    public static int getNetworkType(Context context) {
        return NetworkTypeUtil.getConnectionType(context);
    }
}
