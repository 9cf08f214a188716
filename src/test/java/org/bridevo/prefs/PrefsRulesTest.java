/*
 * Robolectric tests of the precedence rules around CoreServiceManager, RemotePrefs and
 * ChannelManager. Services are found by name, from what init registers or through a registered
 * factory, and an unknown name gives null without calling the converter. Empty stored lists read
 * as absent, a stored channel beats the package entry while tags still come from the entry, and an
 * entry without tags gives a channel but makes getTags throw. Each test starts from
 * PrefsJobsTest.reset, so static state from other tests can't leak in.
 */
package org.bridevo.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Binder;

import java.util.Arrays;
import java.util.Collections;

import org.bridevo.coreservice.CoreServiceManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrefsRulesTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        PrefsJobsTest.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void servicesComeFromProvidersThenFactoriesByName() {
        Binder fromFactory = new Binder();
        // The factory answers only for "f", so every other name has to be resolved by what init
        // registers or end up null.
        CoreServiceManager.registerBinderFactory((context, name) -> "f".equals(name) ? fromFactory : null);
        RemotePrefs.init(app);
        assertSame(fromFactory, CoreServiceManager.getBinder(app, "f"));
        // After init, the name _shared_pref resolves to a PrefsClient rather than going through
        // the factory.
        assertTrue(CoreServiceManager.getBinder(app, "_shared_pref") instanceof PrefsClient);
        // For an unknown name no binder is found, so the converter must never run and the result
        // is null.
        assertNull(CoreServiceManager.getService(app, "other", binder -> {
            throw new AssertionError("converter called with no binder");
        }));
    }

    @Test
    public void emptyListsReadAsMissing() throws Exception {
        RemotePrefs.init(app);
        // An empty list written through the client reads back as null, the same as reading with no
        // client after the reset below.
        RemotePrefs.putStringList2(app, "p", "l", Collections.<String>emptyList());
        assertNull(RemotePrefs.getStringList(app, "p", "l"));
        PrefsJobsTest.reset();
        assertNull(RemotePrefs.getStringList(app, "p", "l"));
    }

    @Test
    public void storedChannelAndTagsWinOverThePackageEntry() throws Exception {
        RemotePrefs.init(app);
        PrefsJobsTest.packageWithEntry(app, "META-INF/np_abc_t1");
        // A channel and a tag list are stored before anything is read, to show which source
        // getChannelId and getTags prefer.
        ChannelManager.setChannel(app, "stored");
        RemotePrefs.putStringList2(app, "rg", "tg", Arrays.asList("old"));
        assertEquals("stored", ChannelManager.getChannelId(app));
        // Tags come from the entry and not from the stored tg list, which stays as it was written.
        assertEquals(Arrays.asList("t1"), ChannelManager.getTags(app));
        assertEquals("stored", RemotePrefs.getString(app, "rg", "ch", null));
        assertEquals(Arrays.asList("old"), RemotePrefs.getStringList(app, "rg", "tg"));
        // parseChannel reads the entry itself and ignores the stored channel.
        assertEquals("abc", ChannelManager.parseChannel(app));
    }

    @Test
    public void entryWithoutTagGivesChannelButNoTags() throws Exception {
        RemotePrefs.init(app);
        PrefsJobsTest.packageWithEntry(app, "META-INF/np_abc");
        assertEquals("abc", ChannelManager.getChannelId(app));
        assertEquals("abc", RemotePrefs.getString(app, "rg", "ch", null));
        assertEquals("abc", ChannelManager.parseChannel(app));
        // With no tag after the channel, getTags throws a RuntimeException instead of returning an
        // empty list.
        try {
            ChannelManager.getTags(app);
            fail();
        } catch (RuntimeException expected) {
        }
    }
}
