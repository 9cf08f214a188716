/*
 * Counts request retries in preferences and turns on a backup channel for two days when retries
 * pile up within one day. onRetry keeps a window start time and a count under a class lock;
 * shouldUseBackupChannel only checks that the stored end time is still ahead of now.
 * onCloudUpdated does nothing.
 */
package org.welmero.extention;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import org.cloud.CloudRequestCallback;
import org.bridevo.prefs.RemotePrefs;

/**
 * 记录请求的重试次数，并提供备用通道是否生效的判断
 */
public class RetryScheduler implements CloudRequestCallback {
    /**
     * 24小时
     */
    private static final long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);
    /**
     * Retries within a day past this count turn the backup channel on
     */
    private static final int MAX_RETRY_COUNT = 3;


    @Override
    public boolean shouldUseBackupChannel() {
        Context context = PlanetNeptune.getContext();
        // Defaults to 0, so with nothing stored the backup channel is off.
        final long nextTimestamp = RemotePrefs.getLong(context,"neptuneplus_pref","pref_backup_channel", 0);
        return System.currentTimeMillis() < nextTimestamp;
    }

    @Override
    public void onCloudUpdated(String cloudId, long remoteTimestamp) {

    }

    @Override
    public void onRetry() {
        Context context = PlanetNeptune.getContext();
        synchronized (RetryScheduler.class) {
            // The first retry after a cleared window starts a new one-day window now.
            if (!RemotePrefs.contains(context, "neptuneplus_pref","pref_retry_timestamp")) {
                RemotePrefs.putLong2(context, "neptuneplus_pref", "pref_retry_timestamp", System.currentTimeMillis());
            }
            final long lastTimestamp = RemotePrefs.getLong(context, "neptuneplus_pref", "pref_retry_timestamp", 0);
            boolean isNearby = (System.currentTimeMillis() - lastTimestamp) < ONE_DAY_MILLIS;
            if (isNearby) {
                int retry = RemotePrefs.getInt(context, "neptuneplus_pref", "pref_retry_count", 0);
                // From a count of 0, retries one to four raise it to 4 and the fifth sets the
                // channel end two days ahead; after a reset to 1, the fourth retry of the next
                // window does.
                if (retry <= MAX_RETRY_COUNT) {
                    incrementRetryCount(context, retry);
                    return;
                }
                RemotePrefs.putLong2(context, "neptuneplus_pref", "pref_backup_channel", System.currentTimeMillis() + ONE_DAY_MILLIS * 2);
                resetRetryCount(context);
            } else {
                resetRetryCount(context);
            }
            // Reached when the window ends, by trigger or by age; the next retry then starts a
            // fresh window.
            RemotePrefs.removeKey(context,"neptuneplus_pref","pref_retry_timestamp");
        }
    }

    private void incrementRetryCount(Context context, int count) {
        RemotePrefs.putInt2(context, "neptuneplus_pref","pref_retry_count", count+1);
    }

    private void resetRetryCount(Context context) {
        RemotePrefs.putInt2(context, "neptuneplus_pref","pref_retry_count", 1);
    }
}
