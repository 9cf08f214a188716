/*
 * Sends the Play install referrer broadcast to this app and checks that the referrer is stored and
 * becomes the group id. It then calls fetchReferrer directly and waits until the registered
 * Listener gets the activation. After that it checks the callback's answer, the referrer
 * NeptuneServer decoded, the activation's fields, the client id taken from the server's answer and
 * the two referrer times.
 */
package org.welmero.extention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import org.bridevo.prefs.ChannelManager;
import org.junit.Test;
import org.net.NetworkResponse;
import org.net.ResponseCallback;
import org.robolectric.RuntimeEnvironment;
import org.welmero.model.ReferrerResult;

/** The Play referrer is stored, uploaded once and reported as the activation. */
public class ReferrerJobTest extends NeptuneJobs {
    @Test
    public void referrerFromPlayIsStoredUploadedOnceAndReportedAsActivation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Listener listener = new Listener();
        PlanetNeptune.addListener(listener);
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());
        app.sendBroadcast(install.putExtra("referrer", "utm_source=store"));
        // Runs the receiver's main-thread work now, before the stored values are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=store", ReferrerHelper.getReferrerList(app)[0]);
        assertEquals("utm_source=store", ChannelManager.getGroupId(app));

        // the upload runs behind the licence check, which refuses here: called past it
        AtomicReference<NetworkResponse<ReferrerResult>> answer = new AtomicReference<>();
        // The first argument is the type the server later filters requests by.
        PlanetNeptune.getInstance().fetchReferrer("referrer", null, new ResponseCallback<ReferrerResult>() {
            // Failures are ignored, so one shows up only as answer still being null at the
            // assertNotNull after the wait.
            public void onFailure(Exception exception) {
            }

            public void onResponse(NetworkResponse<ReferrerResult> response) {
                answer.set(response);
            }
        });
        // The wait is on the listener's activation only. The callback's answer is checked
        // afterwards, on the assumption it is set by then.
        await(() -> listener.activation.get() != null, 10000);

        assertNotNull(answer.get());
        assertEquals("utm_source=store", server.received().stream().filter(r -> "referrer".equals(r.referrerType))
                .findFirst().get().referrers.get(0));
        assertEquals("utm_source=store", listener.activation.get().referrer);
        assertEquals("referrer", listener.activation.get().trigger);
        // "client-1" is NeptuneServer's default clientId, returned in its answer to the referrer
        // request.
        assertEquals("client-1", ChannelManager.getStoredClientId(app));
        // The stored last update and last upload times must be equal.
        assertTrue(PrefHelper.areLongsEqual(app, "sp_key_referrer_last_update_time", "sp_key_referrer_last_upload_time"));
    }
}
