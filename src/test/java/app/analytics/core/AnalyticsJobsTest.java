/*
 * Robolectric tests that log events through AnalyticsClient and check what reaches a local
 * AlexServer stub. setUp creates one stub server per JVM, points the SDK at it through the
 * "alex.server" system property, initialises the SDK only once, and waits until initialisation is
 * done and no upload is running. Each test then logs events and polls the server's received events
 * with await, which also advances the main looper so that posted work runs.
 */
package app.analytics.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import analytics.tracker.ActivityLifecycleTracker;
import analytics.tracker.AnalyticsSdk;
import app.net.Uploader;
import org.alex.analytics.AnalyticsClient;
import org.alex.analytics.BaseAnalyticsConfig;
import org.alex.analytics.SdkSetting;
import stubs.AlexServer;

/** The analytics jobs, from AnalyticsClient as the app starts it to the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsJobsTest {
    /**
     * Static and package-visible so that UploadRulesTest reuses the same stub server; it is
     * created lazily by the first setUp.
     */
    static AlexServer server;
    /**
     * The Application the SDK was first initialised with; a non-null value marks that init has
     * already run in this process.
     */
    private static Application bootApp;

    public static class TestConfig extends BaseAnalyticsConfig {
        @Override
        public String getChannelId() {
            return "test";
        }

        @Override
        public String getAppVersion() {
            return "1.0";
        }
    }

    /** Starts the SDK once per process, as the app does; later tests hand it their new Application. */
    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (server == null) {
            server = new AlexServer(0);
            System.setProperty("alex.server", server.url());
        }
        AnalyticsClient.attach(app);
        // the new-install strategy uploads a random tenth of events at once
        AnalyticsClient.setBooleanOption(SdkSetting.ENABLE_NEW_INSTALL_STRATEGY, false);
        // init runs only when this class has not started the SDK and EventManager does not already
        // report itself initialised.
        if (bootApp == null && !EventManager.getInstance().isInitialized()) {
            bootApp = app;
            AnalyticsClient.init(app, TestConfig.class);
        } else {
            // started before, with an Application that Robolectric has since replaced
            app.registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
        }
        EventDispatcher dispatcher = EventManager.getInstance().getEventDispatcher();
        // Waits up to 20 s so that no upload still in flight from startup or an earlier test mixes
        // into this test's counts.
        await(() -> EventManager.getInstance().isInitialized() && !Uploader.getInstance().isUploading(), 20000);
        dispatcher.setSessionTime(0);
    }

    /** Waits until the condition holds, moving the looper clock along with real time. */
    static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Returns on success or on timeout without failing, so callers assert afterwards; await(()
        // -> false, n) is used as a plain n-millisecond pause that still runs looper tasks.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            // Robolectric's paused main looper runs posted and delayed messages only when its
            // clock is advanced, so it is moved by the same 50 ms as the sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * True if any received event has this id and a params value under key equal to value.
     */
    private static boolean received(int id, String key, String value) {
        return server.events().stream().anyMatch(e -> e.optInt("id") == id
                && value.equals(e.optJSONObject("params").optString(key)));
    }

    /**
     * Returns the first matching event in the server's list, or null while none has arrived.
     */
    private static JSONObject find(int id, Predicate<JSONObject> test) {
        return server.events().stream().filter(e -> e.optInt("id") == id && test.test(e)).findFirst().orElse(null);
    }

    /**
     * Every event logged here shares the same id and name_s, so tests tell their events apart by
     * type_s.
     */
    private static void log(int id, String type) {
        Bundle bundle = new Bundle();
        bundle.putString("name_s", "setting_page");
        bundle.putString("type_s", type);
        AnalyticsClient.getInstance().logEvent(id, bundle);
    }

    @Test
    public void loggedEventReachesServerWithIdAndParameters() throws Exception {
        log(67262581, "privacy_policy");
        await(() -> received(67262581, "type_s", "privacy_policy"), 15000);
        JSONObject event = find(67262581, e -> "privacy_policy".equals(e.optJSONObject("params").optString("type_s")));
        assertEquals("setting_page", event.getJSONObject("params").getString("name_s"));
        // For events logged through logEvent, module is expected to be the app's package name,
        // unlike the lifecycle events checked below.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), event.getString("module"));
        assertEquals(EventManager.getInstance().getAppKey(), event.getString("app_key"));
    }

    @Test
    public void eventsWaitWithoutNetworkAndGoWhenItIsBack() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the event must be held; the 5 s pause then shows that nothing was
        // sent.
        shadowOf(cm).setActiveNetworkInfo(null);
        log(67262581, "offline");
        await(() -> false, 5000);
        assertFalse(received(67262581, "type_s", "offline"));

        // The saved NetworkInfo is restored, and the test expects the held "offline" event to be
        // sent along with the new one.
        shadowOf(cm).setActiveNetworkInfo(network);
        log(67262581, "online");
        await(() -> received(67262581, "type_s", "offline") && received(67262581, "type_s", "online"), 15000);
        assertTrue(received(67262581, "type_s", "offline"));
        assertTrue(received(67262581, "type_s", "online"));
    }

    @Test
    public void optOutStopsUploadsUntilOptIn() throws Exception {
        AnalyticsClient.optOut();
        assertFalse(AnalyticsClient.isOptedIn());
        log(67262581, "opted_out");
        await(() -> false, 5000);
        assertFalse(received(67262581, "type_s", "opted_out"));

        AnalyticsClient.optIn();
        assertTrue(AnalyticsClient.isOptedIn());
        log(67262581, "opted_in");
        // Only the opted-out event is awaited: the test requires that events logged while opted
        // out are kept and sent after optIn, not dropped.
        await(() -> received(67262581, "type_s", "opted_out"), 15000);
        assertTrue(received(67262581, "type_s", "opted_out"));
    }

    @Test
    public void lifecycleTrackerLogsPageStartAndStop() throws Exception {
        // setup() drives the activity to resumed, so the ActivityLifecycleTracker registered in
        // setUp logs the page-start event 67261557.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        await(() -> find(67261557, e -> true) != null, 15000);
        JSONObject start = find(67261557, e -> true);
        // Lifecycle events carry the module "xAlex", not the package name.
        assertEquals("xAlex", start.getString("module"));
        // This session_start_s value links the start event to the stop event, which must carry it
        // as session_end_s.
        String session = start.getJSONObject("params").getString("session_start_s");

        await(() -> !Uploader.getInstance().isUploading(), 15000);
        // The stop is caused only after the start upload has ended and the session time has been
        // reset, just as setUp does.
        EventManager.getInstance().getEventDispatcher().setSessionTime(0);
        controller.pause().stop();
        await(() -> find(67261813, e -> session.equals(e.optJSONObject("params").optString("session_end_s"))) != null, 20000);
        assertTrue(find(67261813, e -> session.equals(e.optJSONObject("params").optString("session_end_s"))) != null);
    }

    @Test
    public void callbackThatThrowsOnceLeavesLaterBundlesWorking() throws Exception {
        // Throws on its first fillBundle call only, then adds ready_s; the flag lives in the
        // anonymous instance, so the second call sees that the first one threw.
        AnalyticsClient.Callback callback = new AnalyticsClient.Callback() {
            private boolean thrown;

            @Override
            public void fillBundle(Bundle bundle) {
                if (!thrown) {
                    thrown = true;
                    throw new IllegalArgumentException("not ready");
                }
                bundle.putString("ready_s", "yes");
            }
        };
        AnalyticsSdk.addCallback(callback);
        EventManager manager = EventManager.getInstance();
        Object[] results = new Object[2];
        // Both getCallbackBundle calls run in order on the dispatcher's handler thread. The
        // callback is removed there because EventManager outlives each test, and the callback must
        // not reach later tests.
        manager.getEventDispatcher().getHandler().post(() -> {
            for (int i = 0; i < results.length; i++) {
                try {
                    results[i] = manager.getCallbackBundle().getString("ready_s");
                } catch (RuntimeException e) {
                    results[i] = e;
                }
            }
            manager.removeCallback(callback);
        });
        await(() -> results[1] != null, 5000);
        // The first exception must reach the caller, and the second call must still run the same
        // callback and get its value.
        assertTrue(results[0] instanceof IllegalArgumentException);
        assertEquals("yes", results[1]);
    }
}
