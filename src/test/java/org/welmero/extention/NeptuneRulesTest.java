/*
 * Tests the helpers the jobs rely on: task timing, retries and the backup channel, version
 * tracking, channel migration and the referrer list. Each test drives one helper and asserts on
 * what it leaves in the prefs. A plain Application replaces the app's own, so nothing starts by
 * itself. setUp points the server property at a port with no listener and installs PlanetNeptune
 * with fixed server paths. The one test that needs answers starts its own NeptuneServer.
 */
package org.welmero.extention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.Arrays;
import java.util.HashSet;

import org.bridevo.prefs.ChannelManager;
import org.bridevo.prefs.PrefsJobsTest;
import org.bridevo.prefs.RemotePrefs;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.net.NetworkResponse;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.welmero.NeptuneConfig;
import org.welmero.NeptuneService;
import org.welmero.config.PersistConfig;
import org.welmero.event.BackupProfile;

import stubs.NeptuneServer;

/** The rules that the remote config jobs rest on: task intervals, retries, versions and channels, referrers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NeptuneRulesTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // no server listens on port 1
        System.setProperty("neptune.server", "http://127.0.0.1:1");
        PlanetNeptune.initialize(app);
        PlanetNeptune.install(app, new NeptuneConfig(app.getPackageName()) {
            protected BackupProfile createBackupProfile() {
                return null;
            }

            public String getClientVersion() {
                return "1.0";
            }

            public PersistConfig getServerConfig() {
                // The three paths here are the suffixes the tests match received requests against.
                return new PersistConfig("http://r.example", "http://u.example", "/v1/r/ra", "/v2/c/u", "/v2/f/u");
            }
        });
    }

    /**
     * A minimal PeriodicTask that always succeeds and has a 3600 s interval. It can be switched
     * off through enabled.
     */
    static class Task extends PeriodicTask {
        boolean enabled = true;

        Task() {
            super(7);
        }

        public boolean execute() {
            return true;
        }

        public long getIntervalSeconds() {
            return 3600;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    @Test
    public void periodicTaskRunsOncePerIntervalAndAfterTheClockIsSetBack() {
        Task task = new Task();
        // A task with no recorded run is due.
        assertTrue(task.shouldRun(app));
        task.enabled = false;
        // A disabled task is not due, even with no run recorded.
        assertFalse(task.shouldRun(app));
        task.enabled = true;
        task.recordRun(app);
        task.recordSuccess(app);
        // The run and success were recorded a moment ago, well inside the 3600 s interval.
        assertFalse(task.shouldRun(app));
        // a success in the future means the clock was set back: run, once the 30 s gap since the last run is over
        PrefHelper.putLong(app, task.keyFor("pref_pre_last_success_time"), System.currentTimeMillis() + 60000);
        // The last run time was recorded only just now, less than 30 s ago.
        assertFalse(task.shouldRun(app));
        PrefHelper.putLong(app, task.keyFor("pref_pre_last_run_time"), System.currentTimeMillis() - 31000);
        // The last run is now 31 s back, past the 30 s gap, while the success time still lies 60 s
        // ahead.
        assertTrue(task.shouldRun(app));
    }

    @Test
    public void failedRequestCountsARetryAndBackupChannelFollowsItsTime() throws Exception {
        ChannelManager.setChannel(app, "test");
        // Nothing listens on port 1, so the request fails: code -1 with an error set, and one
        // retry is counted.
        NetworkResponse response = PlanetNeptune.getInstance().requestConfig("auto");
        assertEquals(-1, response.code);
        assertNotNull(response.error);
        assertEquals(1, RemotePrefs.getInt(app, "neptuneplus_pref", "pref_retry_count", 0));
        new RetryScheduler().onRetry();
        assertEquals(2, RemotePrefs.getInt(app, "neptuneplus_pref", "pref_retry_count", 0));
        // a retry streak older than a day starts again
        RemotePrefs.putLong2(app, "neptuneplus_pref", "pref_retry_timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        // The 25 h old timestamp is past a day, so the count goes back to 1 instead of up to 3.
        new RetryScheduler().onRetry();
        assertEquals(1, RemotePrefs.getInt(app, "neptuneplus_pref", "pref_retry_count", 0));

        assertFalse(new RetryScheduler().shouldUseBackupChannel());
        // the fifth retry within a day turns the backup channel on and starts the count again
        for (int i = 0; i < 4; i++) {
            new RetryScheduler().onRetry();
        }
        assertTrue(new RetryScheduler().shouldUseBackupChannel());
        assertEquals(1, RemotePrefs.getInt(app, "neptuneplus_pref", "pref_retry_count", 0));
        RemotePrefs.putLong2(app, "neptuneplus_pref", "pref_backup_channel", System.currentTimeMillis() + 60000);
        // The backup channel pref holds a time, and one 60 s in the future still reads as on.
        assertTrue(new RetryScheduler().shouldUseBackupChannel());
    }

    @Test
    public void tagsRemovedOverTheBinderAreLeftOutOfTheProfileRequest() throws Exception {
        NeptuneServer server = new NeptuneServer(0);
        // This replaces setUp's port-1 address, so these requests reach a server that answers.
        System.setProperty("neptune.server", server.url());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        ChannelManager.setClientId(app, "client-1");
        // Goes through the service interface as a binder client would, using the binder the
        // factory creates for "NeptuneImpl".
        NeptuneService.NeptuneServiceStub.asInterface(NeptuneBinderImpl.binderFactory.createBinder(app, "NeptuneImpl"))
                .removeTags(Arrays.asList("Ads", "main"));
        ActivationManager.dispatchToListeners(app);
        // the profile request and the config request, both periodic tasks
        NeptuneJobs.await(() -> server.received().size() == 2, 20000);

        NeptuneServer.Received profile = server.received().stream().filter(r -> r.path.endsWith("/v2/c/u")).findFirst().get();
        // The tags are compared as sets, so their order doesn't matter. "Ads" and "main" must be
        // absent, and exactly "core" and "x_neptune" sent.
        assertEquals(new HashSet<>(Arrays.asList("core", "x_neptune")), new HashSet<>(profile.tags));
    }

    @Test
    public void versionChangeIsRecordedAndResetsTheTaskTimes() {
        SharedPreferences prefs = app.getSharedPreferences("neptuneplus_pref", Context.MODE_PRIVATE);
        // On fresh prefs, recording any version counts as a change.
        VersionTracker.recordVersion(app, 3);
        assertTrue(VersionTracker.hasChanged);
        PrefHelper.putLong(app, PeriodicTask.keyWithTaskId("pref_pre_last_success_time", 1002), 5L);
        // hasChanged is static and stays true until cleared, so it is cleared here before the next
        // check.
        VersionTracker.hasChanged = false;
        VersionTracker.recordVersion(app, 3);
        // Recording the same code 3 again is not a change.
        assertFalse(VersionTracker.hasChanged);

        VersionTracker.recordVersion(app, 4);
        assertTrue(VersionTracker.hasChanged);
        assertEquals(4, prefs.getLong("sp_last_update_ins_vc", 0));
        assertEquals(3, prefs.getLong("sp_last_last_update_ins_vc", 0));
        // The version change set the planted success time of task 1002 from 5 to -1.
        assertEquals(-1, prefs.getLong(PeriodicTask.keyWithTaskId("pref_pre_last_success_time", 1002), 0));
    }

    @Test
    public void oldChannelIsPutBackOnceWhenThePackageChannelDiffers() throws Exception {
        // the package carries channel "local"; an older install kept "store"
        PrefsJobsTest.packageWithEntry(app, "META-INF/np_local_main");
        app.getSharedPreferences("interlaken", Context.MODE_PRIVATE).edit().putString("m_s_p", "store").commit();
        // Before migration, the channel read from the package entry wins over the stored "store".
        assertEquals("local", ChannelManager.getChannelId(app));
        VersionTracker.migrateChannel(app);
        assertEquals("store", ChannelManager.getChannelId(app));
        ChannelManager.setChannel(app, "local");
        VersionTracker.migrateChannel(app);
        // Once the channel is set to "local" again, a second migration leaves it there.
        assertEquals("local", ChannelManager.getChannelId(app));
    }

    @Test
    public void referrersAreKeptOnceAndTrimmedToFirstAndLatest() {
        ReferrerHelper.saveReferrer(app, "r1");
        ReferrerHelper.saveReferrer(app, "r1");
        // Saving the same referrer twice keeps only one copy.
        assertEquals(1, ReferrerHelper.getReferrerList(app).length);
        for (int i = 2; i <= 6; i++) {
            ReferrerHelper.saveReferrer(app, "r" + i);
        }
        // Six distinct referrers go in, five are kept: the first, r1, stays, and the oldest after
        // it, r2, is dropped.
        assertEquals("r1,r3,r4,r5,r6", String.join(",", ReferrerHelper.getReferrerList(app)));
    }
}
