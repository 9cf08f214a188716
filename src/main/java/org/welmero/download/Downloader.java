package org.welmero.download;

import android.content.Context;

import org.welmero.model.Records.ReferrerRecord;

/** The app's downloader for update files, handed in by its NeptuneConfig. */
public interface Downloader {
    void download(Context context, ReferrerRecord record, String reason);

    /** Deletes downloaded files that no record needs any more. */
    void clearUnUsedFiles(Context context);
}
