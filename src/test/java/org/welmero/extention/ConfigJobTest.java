/*
 * Starts the periodic config job by broadcasting screen-on and waits for the "rc_token" pref to be
 * written. It then checks the first request NeptuneServer decoded and the prefs filled from its
 * answer. The expected "token-1" and 7200 are the server's default token and updateInterval.
 */
package org.welmero.extention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import org.bridevo.prefs.RemotePrefs;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.NeptuneServer;

/** The periodic config request reaches the server, and its answer goes into the prefs. */
public class ConfigJobTest extends NeptuneJobs {
    @Test
    public void periodicConfigRequestIsAppliedToPrefs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a device has an id; Robolectric's has none
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Gives the job up to 15 s. The condition is the token pref becoming non-null, which
        // happens only after the server's answer is stored.
        await(() -> RemotePrefs.getString(app, "neptune", "rc_token", null) != null, 15000);

        // get(0) takes the first request this class's server saw as the config request.
        NeptuneServer.Received request = server.received().get(0);
        assertTrue(request.path.endsWith("/v2/f/u"));
        // The decoded device field is "local", not the "device-1" put in ANDROID_ID just above.
        assertEquals("local", request.deviceId);
        assertEquals(app.getPackageName(), request.packageName);
        assertEquals("token-1", RemotePrefs.getString(app, "neptune", "rc_token", null));
        // The server sends "up_intv" as the text "7200", and here it is read back from the prefs
        // as an int.
        assertEquals(7200, RemotePrefs.getInt(app, "neptune", "up_intv", 0));
    }
}
