/*
 * Returns 1 when any event has strategy id "4", when the event count exceeds a configured
 * threshold, or when the interval since the previous upload is negative or passes a limit. That
 * limit depends on whether failures are counted. Otherwise it returns 2 if the store holds a
 * pending batch and 0 if not. It loads the app key's AUTO-ordinal events, uploads on launch and
 * retries: 5000 ms up to 10 failures, 500 ms beyond.
 */
package app.upload.strategy;

import app.store.EventStore;
import app.upload.UploadPolicy;

import java.util.List;

import org.alex.analytics.AnalyticsClient;
import org.alex.analytics.AnalyticsConfig;
import org.alex.analytics.biz.core.domain.AppEvent;

/** Implement upload policy of normal use scenario */
public class NormalUseUploadPolicy implements UploadPolicy {
    /** check if the events list contains strategy-event */
    private boolean containsStrategyEvent(List<AppEvent> events) {
        boolean containsStrategyEvent = false;

        // Compared as a string because getStrategyId returns one; a null id never matches, since
        // equals is called on the constant.
        String strategyType = String.valueOf(4);

        for (AppEvent event : events) {
            String type = event.getStrategyId();

            if (strategyType.equals(type)) {
                containsStrategyEvent = true;

                break;
            }
        }

        return containsStrategyEvent;
    }

    @Override
    public int decideUpload(List<AppEvent> events, long intervalFromPreviousUpload, int failureCount, EventStore store) {
        if(containsStrategyEvent(events)) { // check if containing strategy-event
            return 1;
        }

        // normal check
        if(events.size()>AnalyticsConfig.MAX_RECORD_COUNT_FOR_UPLOADING_AT_NORMAL_USE.getValue()) { // check if reaching the threshold of record count
            return 1;
        }

        if(failureCount==0) {
            if (intervalFromPreviousUpload > AnalyticsConfig.MAX_INTERVAL_MILLISECOND_FOR_UPLOADING_SUCCESS_AT_NORMAL_USE.getValue() ||
                    intervalFromPreviousUpload < 0) { // no failures counted, so check the success interval
                return 1;
            }
        }
        else {
            if (intervalFromPreviousUpload > AnalyticsConfig.MAX_INTERVAL_MILLISECOND_FOR_UPLOADING_FAILURE_AT_NORMAL_USE.getValue()) { // failures counted, so check the failure interval
                return 1;
            }
            else if (intervalFromPreviousUpload < 0) {
                return 1;
            }
        }

        // 2 tells the caller to send stored pending batches without building a new one.
        if(store.getNextPendingBatch()!=null) {
            return 2;
        }
        else {
            return 0;
        }
    }

    @Override
    public long retryDelay(int failureCount) {
        return failureCount > 10 ? 500 : 5000;
    }


    @Override
    public List<AppEvent> loadEvents(EventStore db, String appKey) {
        return db.queryEventsByKey(appKey, AnalyticsClient.UploadMode.AUTO.ordinal(), true);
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
