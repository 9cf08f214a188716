/*
 * Robolectric tests that drive the identity code through its main jobs: building identity
 * parameters, classing the active connection, and reading property stores from a file or from a
 * packaged asset. Each test changes the shared Robolectric application before calling the code
 * under test: its application info, its shadowed connectivity and telephony services, its files
 * directory or its assets. The reload test waits on work done off-thread, so it polls until the
 * new value shows or five seconds pass.
 */
package org.b.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.b.identity.network.NetworkTypeUtil;
import org.b.identity.store.AssetPropertyStore;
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
public class IdentityJobsTest {
    /**
     * The Robolectric application of the running test, whose flags, shadow services and files the
     * tests change before each call.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void identityParamsGetNewIdWhenSystemFlagChanges() {
        // While the app isn't flagged as a system app, psrs must be "0" and psri a 32-character
        // id.
        Map<String, String> first = IdentityProvider.buildIdentityParams(app);
        assertEquals("0", first.get("psrs"));
        assertEquals(32, first.get("psri").length());
        // A second build with unchanged flags must give an equal map, so the id stays stable
        // across calls.
        assertEquals(first, IdentityProvider.buildIdentityParams(app));
        // Setting FLAG_SYSTEM on the shared ApplicationInfo is the change the next build must
        // react to: psrs turns "1" and psri must differ from the first.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
        Map<String, String> second = IdentityProvider.buildIdentityParams(app);
        assertEquals("1", second.get("psrs"));
        assertNotEquals(first.get("psri"), second.get("psri"));
    }

    @Test
    public void networkTypeFromNetworkTypeUtil() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        // Wi-Fi both active and registered by its type must give 9.
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        assertEquals(9, NetworkTypeUtil.getConnectionType(app));

        // The Wi-Fi entry is removed and the mobile info made active. Both the NetworkInfo subtype
        // and the telephony shadow report LTE, so the expected 4 doesn't depend on which of them
        // the code reads.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setActiveNetworkInfo(mobile);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(4, NetworkTypeUtil.getConnectionType(app));

        // With no active network at all the result is -1.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(-1, NetworkTypeUtil.getConnectionType(app));
    }

    @Test
    public void propertyStoreLoadsFromFileAndReloads() throws Exception {
        // The store is opened by full path, while reloadStore below is given only the file name.
        File file = new File(app.getFilesDir(), "ids.prop");
        write(file, "a=1\nb=x\n");
        // Values are readable right after construction, so the store loads its file when it is
        // built.
        BasePropertyStore store = new FilePropertyStore(app, file.getPath());
        assertEquals(1, store.getInt("a", 0));
        assertEquals("x", store.getString("b", null));

        // A newer copy arrives; reloadStore finds the store by file name and reloads it off-thread.
        write(file, "a=2\n");
        BasePropertyStore.reloadStore(app, "ids.prop");
        // The reload runs on another thread, so the test checks every 20 ms for up to five seconds
        // instead of asserting at once.
        long end = System.currentTimeMillis() + 5000;
        while (store.getInt("a", 0) != 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(2, store.getInt("a", 0));
        // Key b is absent from the new file and reads as the default, so a reload replaces the old
        // contents rather than merging with them.
        assertEquals("gone", store.getString("b", "gone"));
    }

    @Test
    public void propertyStoreLoadsFromAsset() throws Exception {
        // A throwaway zip laid out like a package, with the file under assets/, the folder from
        // which AssetManager serves asset names.
        File apk = File.createTempFile("assets", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/asset.prop"));
            zip.write("k=v\n".getBytes());
        }
        // The no-argument constructor and addAssetPath aren't public API, so they are reached by
        // reflection to mount the zip as the asset source.
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        // The wrapper hands out the mounted assets and returns itself as the application context,
        // so the store finds asset.prop even if it switches to the application context.
        Context context = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        assertEquals("v", new AssetPropertyStore(context, "asset.prop").getString("k", null));
    }

    /**
     * Replaces the file's contents with the text. IdentityRulesTest uses it as well.
     */
    static void write(File file, String text) throws Exception {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }
}
