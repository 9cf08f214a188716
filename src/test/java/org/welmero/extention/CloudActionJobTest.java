/*
 * Sends this app a cloud broadcast carrying a "remote_config" action and a RemoteConfig, then
 * waits until RemoteConfigAccess returns the int the config carried. It then goes through the
 * receivers Robolectric has registered and counts those that listen for ACTION_CLOUD with the
 * not-exported flag set. The server and the polling helper come from NeptuneJobs.
 */
package org.welmero.extention;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.welmero.RemoteConfigAccess;
import org.welmero.model.RemoteConfig;

/** A cloud action broadcast is handled by CloudActionReceiver; other apps can't send it. */
public class CloudActionJobTest extends NeptuneJobs {
    @Test
    public void cloudRemoteConfigActionIsKeptForRemoteConfigAccess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle items = new Bundle();
        // The value is put as the string "3" but checked as the int 3, so the test passes only
        // when the stored string is read back as a number.
        items.putString("yGMhWU0", "3");
        // setPackage limits the broadcast to this app's own package.
        Intent intent = new Intent(CloudActionReceiver.ACTION_CLOUD).setPackage(app.getPackageName());
        intent.putExtra("extra_action_name", "remote_config");
        intent.putExtra("extra_action_data", new RemoteConfig("core", "1", items));
        app.sendBroadcast(intent);
        // await throws nothing on timeout. If the value never arrives within 5 s, it is the
        // assertEquals below that fails.
        await(() -> RemoteConfigAccess.getIntConfig("yGMhWU0", 10) == 3, 5000);

        assertEquals(3, RemoteConfigAccess.getIntConfig("yGMhWU0", 10));

        // both receivers of the action (CloudActionReceiver and ActivationManager's) are registered not exported
        int notExported = 0;
        // The registered receivers are read from Robolectric's shadow of the application, each
        // with its filter and the flags it was registered with.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction(CloudActionReceiver.ACTION_CLOUD)
                    && (receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0) {
                notExported++;
            }
        }
        // The count must be exactly 2. An extra exported receiver for the action leaves it at 2,
        // but a duplicate not-exported registration makes it 3.
        assertEquals(2, notExported);
    }
}
