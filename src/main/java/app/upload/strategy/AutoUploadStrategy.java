/*
 * Upload strategy that always returns 1 from decideUpload and uses a fixed 500 ms retry delay. It
 * loads the app key's events stored with the AUTO ordinal, and turns off both upload on launch and
 * retries.
 */
package app.upload.strategy;

import app.store.EventStore;
import app.upload.UploadStrategy;

import java.util.List;

import org.alex.analytics.AnalyticsClient;
import org.alex.analytics.biz.core.domain.AppEvent;

/** Strategy that loads AUTO mode events */
public class AutoUploadStrategy implements UploadStrategy {

    @Override
    public int decideUpload(List<AppEvent> events, long sessionDuration, int failureCount, EventStore db) {
        return 1;
    }

    @Override
    public long retryDelay(int failureCount) {
        return 500;
    }

    @Override
    public List<AppEvent> loadEvents(EventStore db, String appKey) {
        // Matches on the ordinal, so reordering UploadMode changes which stored rows are returned.
        return db.queryEventsByKey(appKey, AnalyticsClient.UploadMode.AUTO.ordinal(), true);
    }

    @Override
    public boolean isUploadOnLaunch() {
        return false;
    }

    @Override
    public boolean isRetryEnabled() {
        return false;
    }
}
