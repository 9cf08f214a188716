package app.upload;

import java.util.List;

import app.store.EventStore;
import org.alex.analytics.biz.core.domain.AppEvent;

/** Decides whether the stored events of a module are uploaded now. */
public interface UploadPolicy {
    /** 1 uploads a new batch, 2 uploads pending batches only, anything else waits. */
    int decideUpload(List<AppEvent> events, long intervalFromPreviousUpload, int failureCount, EventStore store);

    long retryDelay(int failureCount);

    List<AppEvent> loadEvents(EventStore db, String appKey);

    boolean isUploadOnLaunch();

    boolean isRetryEnabled();
}
