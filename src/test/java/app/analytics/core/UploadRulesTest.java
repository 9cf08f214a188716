/*
 * Robolectric tests that store events directly in the EventStore, fire upload triggers on the
 * dispatcher's handler, and count what the shared AlexServer stub receives for each module name.
 * setUp reuses AnalyticsJobsTest's setup and server, then deletes every pending batch. Each test
 * uses its own module name so that events left over from other tests do not match. The "u_e_f_c"
 * preference is read as the count of failed uploads.
 */
package app.analytics.core;

import static app.analytics.core.AnalyticsJobsTest.await;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import analytics.tracker.AnalyticsSdk;
import app.analytics.util.PrefsHelper;
import app.net.Uploader;
import app.store.EventStore;
import app.upload.UploadPolicy;
import app.upload.strategy.AutoUploadStrategy;
import app.upload.strategy.ExplicitOnlyUploadPolicy;
import app.upload.strategy.NormalUseUploadPolicy;
import app.upload.trigger.ForegroundUploadTrigger;
import app.upload.trigger.NormalUseUploadTrigger;
import app.upload.trigger.TimedUploadTrigger;
import org.alex.analytics.AnalyticsClient;
import org.alex.analytics.biz.core.domain.AppEvent;
import org.alex.analytics.biz.core.domain.EventEnvelope;
import org.alex.analytics.biz.core.domain.PendingBatch;
import stubs.AlexServer;

/** The upload rules of the given strategies and triggers: batch size, failure count, retry. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UploadRulesTest {
    private AlexServer server;
    private EventDispatcher dispatcher;
    private EventStore store;

    @Before
    public void setUp() throws Exception {
        // setUp is an instance method, so it runs through a fresh instance; the SDK and server
        // state it sets up are static.
        new AnalyticsJobsTest().setUp();
        server = AnalyticsJobsTest.server;
        dispatcher = EventManager.getInstance().getEventDispatcher();
        store = dispatcher.getEventStore();
        // Deletes pending batches one by one until getNextPendingBatch returns null, so batches
        // that failed in earlier tests cannot be sent into these counts.
        for (PendingBatch batch; (batch = store.getNextPendingBatch()) != null; ) {
            store.deletePendingBatch(batch.getId());
        }
    }

    private List<AppEvent> store(String module, int count) {
        List<AppEvent> events = events(module, count, "3");
        store.persist(events);
        return events;
    }

    /**
     * Builds count events with the same id, module and strategy; the n_l values keep them
     * distinct. For example, count 3 gives {"n_l":0}, {"n_l":1} and {"n_l":2}.
     */
    private static List<AppEvent> events(String module, int count, String strategy) {
        List<AppEvent> events = new ArrayList<AppEvent>();
        for (int i = 0; i < count; i++) {
            AppEvent event = new AppEvent();
            event.setEventName(67262581);
            event.setModuleName(module);
            event.setStrategyId(strategy);
            event.setTime(System.currentTimeMillis());
            event.setEventValue("{\"n_l\":" + i + "}");
            events.add(event);
        }
        return events;
    }

    private long received(String module) {
        return server.events().stream().filter(e -> module.equals(e.optString("module"))).count();
    }

    private void trigger(String module) {
        trigger(module, new AutoUploadStrategy());
    }

    /**
     * The envelope for the module and policy goes under the key b_k_e_d, and the trigger is posted
     * so that it runs on the handler's thread, not on the test thread.
     */
    private void trigger(String module, UploadPolicy policy) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("b_k_e_d", EventEnvelope.create(null, module, policy));
        dispatcher.getHandler().post(() -> new NormalUseUploadTrigger().onTrigger(bundle, dispatcher));
    }

    /**
     * Pauses 300 ms so that posted work can begin, then waits until no upload runs; without the
     * pause the second wait could pass before an upload has started.
     */
    private void idle() throws InterruptedException {
        await(() -> false, 300);
        await(() -> !Uploader.getInstance().isUploading(), 10000);
    }

    @Test
    public void fullBatchIsFollowedByTheRest() throws Exception {
        store("m_batch", 150);
        int before = server.batches();
        trigger("m_batch");
        await(() -> received("m_batch") == 150, 15000);
        assertEquals(150, received("m_batch"));
        // All 150 events arrive in exactly two batches, so one trigger sends a full batch and then
        // the rest.
        assertEquals(2, server.batches() - before);
    }

    @Test
    public void failedUploadKeepsEventsCountsFailureAndRetriesPendingBatch() throws Exception {
        store("m_fail", 3);
        // With the server down, one trigger must raise the failure count to exactly 1 and leave
        // all three events in a pending batch, reachable through its event keys.
        server.setAvailable(false);
        trigger("m_fail");
        await(() -> PrefsHelper.getInt("u_e_f_c", 0) == 1, 10000);
        idle();
        assertEquals(1, PrefsHelper.getInt("u_e_f_c", 0));
        assertEquals(0, received("m_fail"));
        assertEquals(3, store.loadPendingEvents(store.getNextPendingBatch().getEventKeys()).size());

        server.setAvailable(true);
        // Once the server is back, the pending batch is sent, the failure count returns to 0 and
        // no pending batch is left.
        trigger("m_fail");
        await(() -> received("m_fail") == 3, 10000);
        idle();
        assertEquals(3, received("m_fail"));
        assertEquals(0, PrefsHelper.getInt("u_e_f_c", 0));
        assertEquals(null, store.getNextPendingBatch());
    }

    @Test
    public void failedRetryOfPendingBatchIsSentOnALaterTrigger() throws Exception {
        store("m_retry", 2);
        server.setAvailable(false);
        trigger("m_retry");
        await(() -> PrefsHelper.getInt("u_e_f_c", 0) == 1, 10000);
        idle();
        // Each failed trigger adds one, so two triggers while the server is down give a count of
        // 2; a later trigger still sends the events once the server is back.
        trigger("m_retry");
        await(() -> PrefsHelper.getInt("u_e_f_c", 0) == 2, 10000);
        idle();
        assertEquals(2, PrefsHelper.getInt("u_e_f_c", 0));

        server.setAvailable(true);
        trigger("m_retry");
        await(() -> received("m_retry") == 2, 10000);
        assertEquals(2, received("m_retry"));
    }

    @Test
    public void triggersWaitShorterAfterFailures() throws Exception {
        store("m_timed", 1);
        // The last upload was 20 minutes ago: with no failures the timed trigger sends nothing,
        // but with one failure recorded the same trigger uploads.
        PrefsHelper.putLong("l_e_u_t", System.currentTimeMillis() - 20 * 60 * 1000L);
        dispatcher.getHandler().post(() -> new TimedUploadTrigger().onTrigger(null, dispatcher));
        idle();
        assertEquals(0, received("m_timed"));
        PrefsHelper.putInt("u_e_f_c", 1);
        dispatcher.getHandler().post(() -> new TimedUploadTrigger().onTrigger(null, dispatcher));
        await(() -> received("m_timed") == 1, 10000);
        assertEquals(1, received("m_timed"));

        idle();
        store("m_fore", 1);
        // A session started 10 minutes ago: the foreground trigger likewise uploads only after a
        // failure has been recorded.
        dispatcher.setSessionTime(System.currentTimeMillis() - 10 * 60 * 1000L);
        dispatcher.getHandler().post(() -> new ForegroundUploadTrigger().onTrigger(null, dispatcher));
        idle();
        assertEquals(0, received("m_fore"));
        PrefsHelper.putInt("u_e_f_c", 1);
        dispatcher.setSessionTime(System.currentTimeMillis() - 10 * 60 * 1000L);
        dispatcher.getHandler().post(() -> new ForegroundUploadTrigger().onTrigger(null, dispatcher));
        await(() -> received("m_fore") == 1, 10000);
        assertEquals(1, received("m_fore"));
    }

    @Test
    public void explicitOnlyEventsWaitForAnExplicitUpload() throws Exception {
        // Strategy "5" events marked EXPLICIT_ONLY are skipped by an ordinary trigger with
        // ExplicitOnlyUploadPolicy and are sent only after onCustomEvent with the module name.
        List<AppEvent> events = events("m_explicit", 2, "5");
        for (AppEvent event : events) {
            event.setUploadType(AnalyticsClient.UploadMode.EXPLICIT_ONLY.ordinal());
        }
        store.persist(events);
        trigger("m_explicit", new ExplicitOnlyUploadPolicy());
        idle();
        assertEquals(0, received("m_explicit"));

        AnalyticsSdk.getRemoteService(AnalyticsSdk.getAppContext()).onCustomEvent("m_explicit");
        await(() -> received("m_explicit") == 2, 10000);
        assertEquals(2, received("m_explicit"));
    }

    @Test
    public void normalUsePolicyDecidesByCountIntervalAndFailures() {
        NormalUseUploadPolicy policy = new NormalUseUploadPolicy();
        long minute = 60 * 1000L;
        // Read from these cases: a strategy "4" event uploads at once; 31 strategy "3" events
        // upload, while 30 still wait at 15 minutes; one event uploads at 31 minutes; with 2
        // failures 15 minutes is enough but 5 is not; an empty list with -1 returns 1.
        assertEquals(1, policy.decideUpload(events("m", 1, "4"), 0, 0, store));
        assertEquals(1, policy.decideUpload(events("m", 31, "3"), 0, 0, store));
        assertEquals(0, policy.decideUpload(events("m", 30, "3"), 15 * minute, 0, store));
        assertEquals(1, policy.decideUpload(events("m", 1, "3"), 31 * minute, 0, store));
        assertEquals(1, policy.decideUpload(events("m", 1, "3"), 15 * minute, 2, store));
        assertEquals(0, policy.decideUpload(events("m", 1, "3"), 5 * minute, 2, store));
        assertEquals(1, policy.decideUpload(Collections.<AppEvent>emptyList(), -1, 0, store));

        store("m_pending", 1);
        store.addPendingBatch(store.createBatchForKey("m_pending", true));
        // A stored pending batch for another module makes the result 2 for one event at 5 minutes
        // with no failures.
        assertEquals(2, policy.decideUpload(events("m", 1, "3"), 5 * minute, 0, store));
    }
}
