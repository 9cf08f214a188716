/*
 * Receives the install referrer broadcast, parses it into campaign and group fields in the
 * background, and reports them as an analytics event. onReceive filters by time since install and
 * a per-process cap, then schedules handleReferrer on TaskExecutor after a five second delay.
 * handleReferrer compares the referrer with the group id that PlayReceiver stores through
 * ChannelManager, so the delays give that receiver time to write it first.
 */
package org.welmero.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import tasks.TaskExecutor;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.shared.identity.util.Codec;
import org.base.identity.utils.PackageUtils;
import org.bridevo.prefs.ChannelManager;
import org.welmero.event.AnalyticsReporter;
import org.welmero.event.EventBundles;

public class GuardPlayReceiver extends BroadcastReceiver {
    /**
     * Prepended to the pid value when the referrer starts with "af_tranid".
     */
    private static final String tranIdPrefix = new String(Codec.decode(new byte[]{22, 07, 07, 55, 102, -58, -105, 86, 39 }));
    /**
     * Static, so the count lives per process and resets when the process restarts.
     */
    private static int launchCount = 0;

    /**
     * Keeps only pairs that split into exactly two parts, so "a=1&b=2=3&c" yields just {a=1}; on
     * duplicate keys the later value wins.
     */
    private HashMap<String, String> parseParams(String referrer) {
        HashMap<String, String> resultMap = new HashMap<>();
        String[] params = referrer.split("&");
        if (params != null) {
            for (String param : params) {
                String[] values = param.split("=");
                if (values == null || values.length != 2) {
                    continue;
                }
                resultMap.put(values[0], values[1]);
            }
        }
        return resultMap;
    }

    /**
     * The leading prefix picks the source fields: "id" uses id and subid, "af_tranid" uses the
     * prefixed pid, "utm_" uses utm_source, and the last two take the group from af_siteid; any
     * missing value becomes "xnr_no".
     */
    private void handleReferrer(Context context, String referrer) {
        HashMap<String, String> referrerValue = parseParams(referrer);
        if (referrerValue != null && referrerValue.size() > 0) {
            String campaignName = "xnr_no";
            String groupId;
            if (referrer.startsWith("id")) {
                campaignName = referrerValue.get("id");
                groupId = referrerValue.get("subid");
            } else {
                if (referrer.startsWith("af_tranid")) {
                    campaignName = referrerValue.get("pid");
                    if (campaignName != null) {
                        campaignName = tranIdPrefix + campaignName;
                    }
                } else if (referrer.startsWith("utm_")) {
                    campaignName = referrerValue.get("utm_source");
                }
                groupId = referrerValue.get("af_siteid");
            }
            if (campaignName == null) {
                campaignName = "xnr_no";
            }
            if (groupId == null) {
                groupId = "xnr_no";
            }
            // Stays null only if the store still has nothing after the retry, hence the
            // empty-string fallback before equals is called.
            String gid = ChannelManager.getGroupId(context);
            if (TextUtils.isEmpty(gid)) {
                // give the primary receiver time to store the group id
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                }
                gid = ChannelManager.getGroupId(context);
                if (gid == null) {
                    gid = "";
                }
            }
            // 1 means the stored group id is this same referrer (PlayReceiver stores the referrer
            // when none was set), 2 means none was stored, 3 means a different one was stored.
            int kind;
            if (gid.equals(referrer)) {
                kind = 1;
            } else if (TextUtils.isEmpty(gid)) {
                kind = 2;
            } else {
                kind = 3;
            }
            AnalyticsReporter.sendEvent(67288693, EventBundles.buildReferrer(referrer, campaignName, groupId, kind), false);
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (null == intent) {
            return;
        }
        final String referrer = intent.getStringExtra("referrer");
        if (null == referrer) {
            return;
        }
        long installTime = PackageUtils.getFirstInstallTime(context, context.getPackageName());
        long timeInstalled = System.currentTimeMillis() - installTime;
        // A zero or negative age, such as a clock set before the install time, skips all handling.
        if (timeInstalled > 0) {
            // only handle broadcasts within the first hour after install
            if (timeInstalled > TimeUnit.MINUTES.toMillis(60L)) {
                return;
            }
            // After 100 broadcasts in one process, further ones are ignored.
            launchCount++;
            if (launchCount > 100) {
                return;
            }
            final Context appContext = context.getApplicationContext();
            // Work runs off the main thread with the application context, since the receiver's
            // context may not outlive onReceive.
            TaskExecutor.execute(new Callable<Object>() {
                @Override
                public Object call() {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                    }
                    handleReferrer(appContext, referrer);
                    return null;
                }
            });
        }
    }
}
