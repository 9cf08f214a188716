/*
 * Marks an update record as blocked or unblocked for download, keyed by package, record hash and
 * version code. The stored record for the package is loaded from UpdateRecordStore and copied with
 * the given version code when it differs, so the hash matches the version being keyed. An install
 * unblocks that key, and any other call blocks it.
 */
package org.welmero.referrer;

import android.content.Context;

import org.welmero.model.Records.ReferrerRecord;
import org.welmero.update.DownloadBlocker;
import org.welmero.update.UpdateRecordStore;

public class ReferrerUpdater {
    public static void saveReferrer(Context context, String packageName, int versionCode, boolean isInstall) {
        DownloadBlocker blocker = DownloadBlocker.getInstance(context);
        ReferrerRecord record = UpdateRecordStore.getInfo(context, packageName);
        // All fields but versionCode are copied unchanged, so the key differs from the stored
        // record's only through the version.
        if (record.versionCode != versionCode) {
            record = new ReferrerRecord(packageName,
                    record.versionName,
                    versionCode,
                    record.downloadUrl,
                    record.fileSize,
                    record.md5,
                    record.title,
                    record.description,
                    record.iconUrl,
                    record.updateType,
                    record.forceUpdate,
                    record.networkType,
                    record.startTime,
                    record.endTime,
                    record.interval,
                    record.maxShowCount,
                    record.channel,
                    record.extra,
                    record.signature,
                    record.priority
            );
        }
        DownloadBlocker.BlockKey key = DownloadBlocker.createKey(packageName,
                UpdateRecordStore.computeHash(record),
                versionCode);
        if (isInstall) {
            blocker.unblock(key);
        } else {
            blocker.block(key);
        }
    }
}
