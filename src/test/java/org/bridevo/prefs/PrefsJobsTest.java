/*
 * Robolectric tests of RemotePrefs and ChannelManager as the app uses them. After init,
 * RemotePrefs writes and reads through a client it registers with CoreServiceManager. Without init
 * its writes report false, while reads fall back to the app's own SharedPreferences.
 * ChannelManager takes the channel and tags from a META-INF/np_ entry in the package file and
 * keeps the channel in the prefs. The classes hold static fields, so reset clears them before each
 * test, and packageWithEntry builds the package file the channel is read from.
 */
package org.bridevo.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bridevo.coreservice.CoreServiceManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Remote prefs and the channel data kept in them, as the app starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrefsJobsTest {
    private Application app;

    /** Static state outlives a test's application: clear it so each test has its own. */
    static void reset() throws Exception {
        // Each pair names a class and one of its static fields. Collections and maps are emptied
        // in place, so the classes keep the same objects, and any other value is set to null.
        for (Object[] f : new Object[][]{{RemotePrefs.class, "prefsClient"}, {RemotePrefs.class, "fallbackPrefs"},
                {ChannelManager.class, "channelEntry"}, {ChannelManager.class, "channelId"},
                {CoreServiceManager.class, "providers"}, {CoreServiceManager.class, "factories"},
                {CoreServiceManager.class, "binders"}, {ChannelManager.class, "tags"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            // get(null) reads the static value. A field that is already null takes the last branch
            // and stays null.
            Object value = field.get(null);
            if (value instanceof Collection) {
                ((Collection<?>) value).clear();
            } else if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else {
                field.set(null, null);
            }
        }
    }

    /** Points the app's package file at a zip holding the given entry. */
    public static void packageWithEntry(Application app, String entry) throws Exception {
        // Only the entry's name matters: both entries are written empty. sourceDir is pointed at
        // the zip so that code opening the app's package file finds it.
        File apk = File.createTempFile("app", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.putNextEntry(new ZipEntry(entry));
        }
        app.getApplicationInfo().sourceDir = apk.getPath();
    }

    @Before
    public void setUp() throws Exception {
        reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void remotePrefsWrittenAndReadThroughService() {
        // With init done, the put*2 calls return true here, while without it the next test sees
        // false.
        RemotePrefs.init(app);
        assertTrue(RemotePrefs.putString2(app, "p", "s", "v"));
        assertTrue(RemotePrefs.putInt2(app, "p", "i", 7));
        assertTrue(RemotePrefs.putStringList2(app, "p", "l", Arrays.asList("a")));
        assertEquals("v", RemotePrefs.getString(app, "p", "s", null));
        assertEquals(7, RemotePrefs.getInt(app, "p", "i", 0));
        assertEquals(Arrays.asList("a"), RemotePrefs.getStringList(app, "p", "l"));
        // getAll keeps the value types: the int comes back as the Integer 7, not as a string.
        Map<String, ?> all = RemotePrefs.getAll(app, "p");
        assertEquals("v", all.get("s"));
        assertEquals(7, all.get("i"));
    }

    @Test
    public void remotePrefsFallBackWhenServiceMissing() {
        // The value is committed straight to the local SharedPreferences, and init is never
        // called, so no remote client exists.
        app.getSharedPreferences("p", 0).edit().putLong("n", 5L).commit();
        // Without the client the write reports false and doesn't reach the local prefs, which is
        // why n still reads 5 below.
        assertFalse(RemotePrefs.putLong2(app, "p", "n", 9L));
        // putBundle must not throw when the service is missing.
        RemotePrefs.putBundle(app, "p", new Bundle());
        assertEquals(5L, RemotePrefs.getLong(app, "p", "n", 0L));
        // getAll has no local fallback and returns null.
        assertNull(RemotePrefs.getAll(app, "p"));
    }

    @Test
    public void channelClientIdAndTagsFromChannelManager() throws Exception {
        RemotePrefs.init(app);
        // The entry name np_abc_t1_t2 splits on underscores into channel abc and tags t1 and t2.
        packageWithEntry(app, "META-INF/np_abc_t1_t2");
        // Until a client id is set, getClientId gives the device's ANDROID_ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        assertEquals("abc", ChannelManager.getChannelId(app));
        assertEquals(Arrays.asList("t1", "t2"), ChannelManager.getTags(app));
        assertEquals("dev1", ChannelManager.getClientId(app));
        ChannelManager.setClientId(app, "c9");
        assertEquals("c9", ChannelManager.getClientId(app));
        // Reading the channel also stores it in the rg prefs under ch.
        assertEquals("abc", RemotePrefs.getString(app, "rg", "ch", null));
    }
}
