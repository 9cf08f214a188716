/*
 * Robolectric tests of the fallback and classing rules of the identity code. Property stores give
 * the caller's default for values that don't parse, keys that are absent and files that don't
 * exist, and getAddressType classes an address by Wi-Fi state, address range and mobile network
 * type.
 */
package org.b.identity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.File;
import java.net.InetAddress;

import org.b.identity.network.NetworkTypeUtil;
import org.b.identity.store.BasePropertyStore;
import org.b.identity.store.FilePropertyStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IdentityRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storeValuesFallBackToDefaults() throws Exception {
        File file = new File(app.getFilesDir(), "r.prop");
        IdentityJobsTest.write(file, "n=12a\n");
        BasePropertyStore store = new FilePropertyStore(app, file.getPath());
        // "12a" isn't a whole number, so getInt returns the default instead of throwing or reading
        // 12.
        assertEquals(5, store.getInt("n", 5));
        assertEquals(5, store.getInt("missing", 5));
        // A store on a path that doesn't exist must build without throwing and return defaults.
        assertEquals(0, new FilePropertyStore(app, "/no/such.prop").getInt("n", 0));
    }

    @Test
    public void wifiAddressesAndMobileNetworksAreClassed() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        assertEquals(8, NetworkTypeUtil.getAddressType(app, InetAddress.getByName("192.168.43.5")));
        assertEquals(9, NetworkTypeUtil.getAddressType(app, InetAddress.getByName("192.168.1.5")));

        // Without Wi-Fi the address stays fixed and only the telephony type changes. Each pair
        // holds a type and its expected class: EDGE 2, 1xRTT and UMTS both 3, and NR 0.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        InetAddress any = InetAddress.getByName("10.0.0.1");
        int[][] cases = {{TelephonyManager.NETWORK_TYPE_EDGE, 2}, {TelephonyManager.NETWORK_TYPE_1xRTT, 3},
                {TelephonyManager.NETWORK_TYPE_UMTS, 3}, {TelephonyManager.NETWORK_TYPE_NR, 0}};
        for (int[] c : cases) {
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(c[0]);
            assertEquals(c[1], NetworkTypeUtil.getAddressType(app, any));
        }
    }
}
