package app.upload;

import java.util.List;

import app.store.EventStore;
import org.alex.analytics.biz.core.domain.AppEvent;
import org.alex.analytics.biz.core.domain.UploadBatch;
import org.alex.analytics.biz.core.domain.UploadStrategyRequest;

/** Something that starts uploads: it builds the batch to send. */
public interface UploadTrigger {
    UploadBatch buildBatch(UploadStrategyRequest request, EventStore store, List<AppEvent> events);
}
