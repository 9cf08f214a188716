/*
 * Handles the install referrer broadcast: passes it to AppsFlyerMain, records it as the group id
 * on first sight, and otherwise limits later broadcasts by install age and a persisted count.
 * Broadcasts that pass are saved and uploaded through ReferrerHelper. GuardPlayReceiver reads the
 * stored group id to classify the same referrer.
 */
package org.welmero.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import org.base.identity.utils.PackageUtils;
import org.fates.af.AppsFlyerMain;
import org.bridevo.prefs.ChannelManager;
import org.welmero.extention.PrefHelper;
import org.welmero.extention.ReferrerHelper;

public class PlayReceiver extends BroadcastReceiver {

    private void forwardReferrer(Context context, String referrer) {
        ReferrerHelper.uploadReferrer(context, referrer);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == intent) {
            return;
        }
        String referrer = intent.getStringExtra("referrer");
        if (null == referrer) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        AppsFlyerMain.receive(appContext, intent);
        String groupId = ChannelManager.getGroupId(appContext);
        if (!TextUtils.isEmpty(groupId)) {
            long installTime = PackageUtils.getFirstInstallTime(appContext, appContext.getPackageName());
            long timeInstalled = System.currentTimeMillis() - installTime;
            if (timeInstalled <= 0) {
                return;
            }
            if (timeInstalled > TimeUnit.MINUTES.toMillis(15L)) {
                return;
            }
            // The counter is set to 1 on first sight, so stored values 1 through 10 pass, allowing
            // ten more uploads.
            long count = PrefHelper.getLong(appContext, "pref_key_receiver_referrer_count", 0L);
            if (count > 10L) {
                return;
            }
            PrefHelper.putLong(appContext, "pref_key_receiver_referrer_count", count + 1);
        } else {
            ChannelManager.setGroupId(appContext, referrer);
            PrefHelper.putLong(appContext, "pref_key_receiver_referrer_count", 1L);
        }
        ReferrerHelper.saveReferrer(context, referrer);
        forwardReferrer(context, referrer);
    }
}
