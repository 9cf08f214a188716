/*
 * Strategy that always decides 1 and loads events through queryEvents. It uploads on launch with
 * retries off, and its delay is 5000 ms up to 10 failures and 500 ms after that.
 */
package app.upload.strategy;

import app.store.EventStore;
import app.upload.UploadStrategy;

import java.util.List;

import org.alex.analytics.biz.core.domain.AppEvent;

public class LocalUploadStrategy implements UploadStrategy {

    @Override
    public int decideUpload(List<AppEvent> events, long sessionDuration, int failureCount, EventStore db) {
        return 1;
    }

    @Override
    public long retryDelay(int failureCount) {
        return failureCount > 10 ? 500 : 5000;
    }

    @Override
    public List<AppEvent> loadEvents(EventStore db, String appKey) {
        return db.queryEvents(true);
    }

    @Override
    public boolean isUploadOnLaunch() {
        return true;
    }

    @Override
    public boolean isRetryEnabled() {
        return false;
    }
}
