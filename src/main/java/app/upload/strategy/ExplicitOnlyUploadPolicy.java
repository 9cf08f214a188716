/*
 * Policy whose decideUpload always returns 0. A caller that acts only on 1 or 2, as
 * NormalUseUploadTrigger does, starts nothing from this decision. It loads the app key's
 * EXPLICIT_ONLY-ordinal events and uploads on launch with retries off. Its delay is 5000 ms up to
 * 10 failures and 500 ms beyond.
 */
package app.upload.strategy;

import app.store.EventStore;
import app.upload.UploadPolicy;

import java.util.List;

import org.alex.analytics.AnalyticsClient;
import org.alex.analytics.biz.core.domain.AppEvent;

/** Upload policy that loads EXPLICIT_ONLY mode events and never decides to upload by itself */
public class ExplicitOnlyUploadPolicy implements UploadPolicy{

    @Override
    public int decideUpload(List<AppEvent> events, long intervalFromPreviousUpload, int failureCount, EventStore store) {
        return 0;
    }

    @Override
    public long retryDelay(int failureCount) {
        return failureCount > 10 ? 500 : 5000;
    }

    @Override
    public List<AppEvent> loadEvents(EventStore db, String appKey) {
        return db.queryEventsByKey(appKey, AnalyticsClient.UploadMode.EXPLICIT_ONLY.ordinal(), true);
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
