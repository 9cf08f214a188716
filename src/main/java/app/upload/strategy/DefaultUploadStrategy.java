/*
 * Strategy that always decides 1 and loads every stored event. It uploads on launch and retries,
 * waiting 5000 ms until the failure count passes 10 and 500 ms after that.
 */
package app.upload.strategy;

import app.store.EventStore;
import app.upload.UploadStrategy;

import java.util.List;

import org.alex.analytics.biz.core.domain.AppEvent;

public class DefaultUploadStrategy implements UploadStrategy {

    @Override
    public int decideUpload(List<AppEvent> events, long sessionDuration, int failureCount, EventStore db) {
        return 1; // always upload
    }

    @Override
    public long retryDelay(int failureCount) {
        // For example, 3 failures give 5000 ms and 11 give 500 ms; exactly 10 still gives 5000.
        return failureCount > 10 ? 500 : 5000;
    }

    @Override
    public List<AppEvent> loadEvents(EventStore db, String appKey) {
        return db.queryAllEvents(true);
    }

    @Override
    public boolean isUploadOnLaunch() {
        return true;
    }

    @Override
    public boolean isRetryEnabled() {
        return true;
    }
}
