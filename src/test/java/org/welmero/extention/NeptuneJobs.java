/*
 * Shared base for the job tests, run under Robolectric. Before any test of a class runs, it starts
 * one NeptuneServer on a free local port and puts that server's address in the "neptune.server"
 * system property. It also supplies await, a polling wait that also advances the main looper, and
 * Listener, a NeptuneModule that keeps only the activation result.
 */
package org.welmero.extention;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welmero.model.ReferrerResult;
import org.welmero.model.RemoteConfig;
import org.welmero.module.NeptuneModule;

import stubs.NeptuneServer;

/**
 * The remote config, referrer and activation jobs, from the app's own start to the replacement
 * server: one job a class, as the app starts once a process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NeptuneJobs {
    static NeptuneServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and url() reports the port actually bound.
        server = new NeptuneServer(0);
        System.setProperty("neptune.server", server.url());
    }

    /**
     * Returns as soon as the condition holds or the deadline passes, without signalling which
     * happened. Each round sleeps 50 ms of real time for background threads, then moves the main
     * looper on 50 ms so that posted and delayed main-thread work runs. With 5000 ms that is at
     * most about 100 rounds.
     */
    static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** A module that keeps what the cloud actions hand it. */
    static class Listener implements NeptuneModule {
        /**
         * Keeps the latest result handed to onActivation. It is atomic so that a write from
         * another thread is seen by the test thread polling it.
         */
        final AtomicReference<ReferrerResult> activation = new AtomicReference<>();

        public void onRemoteConfig(RemoteConfig config) {
        }

        public void onActivation(ReferrerResult result) {
            activation.set(result);
        }

        public void onRemoteFile(String fileName, String filePath) {
        }

        public void onGlobalConfig(List<String> moduleTags) {
        }

        public String[] getTags() {
            // The module asks for no tags.
            return new String[0];
        }

        public int getInterval(String tag) {
            // Every tag gets the same 3600.
            return 3600;
        }

        public int getTimeout(String tag) {
            return 0;
        }
    }
}
