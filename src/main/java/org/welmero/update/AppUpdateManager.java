package org.welmero.update;

import android.content.Context;

import org.base.identity.utils.PackageUtils;
import org.welmero.download.Downloader;
import org.welmero.extention.PlanetNeptune;
import org.welmero.model.Records.ReferrerRecord;

/** Starts the download of a pending update of this app through the config's downloader. */
public class AppUpdateManager {
    private static AppUpdateManager instance;
    private final Context context;

    private AppUpdateManager(Context context) {
        this.context = context;
    }

    public static synchronized AppUpdateManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppUpdateManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Starts it unless it is blocked, or already installed; force starts a blocked one too. */
    public void startPendingDownloads(boolean force, String reason) {
        Downloader downloader = PlanetNeptune.getInstance().getConfig().getDownloader();
        ReferrerRecord record = UpdateRecordStore.getInfo(context, context.getPackageName());
        if (downloader == null || record.versionCode <= PackageUtils.getVersionCode(context)) {
            return;
        }
        DownloadBlocker.BlockKey key = DownloadBlocker.createKey(record.packageName, UpdateRecordStore.computeHash(record), record.versionCode);
        if (force || !DownloadBlocker.getInstance(context).isBlocked(key)) {
            downloader.download(context, record, reason);
        }
    }
}
