/*
 * Uploads for the UploadStrategyRequest in the bundle without asking it for a decision. It first
 * cancels any queued handler message 2 and clears the dispatcher's pending task. It then returns
 * early while the sender is uploading, or after reporting error code 7 when isFantasyApp accepts
 * the app key. Otherwise uploadSelected builds a batch from the request's app key.
 */
package app.upload.trigger;

import analytics.tracker.EventReporter;
import app.analytics.core.EventDispatcher;
import app.net.Uploader;
import app.store.EventStore;
import app.analytics.util.PrefsHelper;
import app.event.EventValidator;
import app.upload.EventUploader;
import app.upload.UploadTrigger;

import android.os.Bundle;

import java.util.List;

import org.alex.analytics.biz.core.domain.AppEvent;
import org.alex.analytics.biz.core.domain.UploadBatch;
import org.alex.analytics.biz.core.domain.UploadStrategyRequest;

/** Upload events for the strategy request passed in the bundle */
public class ParcelableRetryTrigger extends EventUploader implements UploadTrigger {
    @Override
    public UploadBatch buildBatch(UploadStrategyRequest request, EventStore store, List<AppEvent> events) {
        return store.createBatchForKey(request.getAppKey(), true);
    }

    public void onTrigger(Bundle bundle, EventDispatcher dispatcher) {
        // Runs before the early returns, so a queued message 2 is dropped even when no upload
        // starts here.
        if(dispatcher.getHandler().hasMessages(2)) {
            dispatcher.getHandler().removeMessages(2);
            dispatcher.setPendingTask(null);
        }

        Uploader sender = dispatcher.getSender();

        if(sender.isUploading()) {
            return;
        }

        if(EventValidator.isFantasyApp(dispatcher.getEventSink().getAppKey())) {
            EventReporter.reportErrorCode(7);
            return;
        }

        UploadStrategyRequest uploadStrategyRequest = bundle.getParcelable("b_k_e_d");

        if(uploadStrategyRequest!=null) {
            // A null event list is passed, so the batch comes only from the store by app key.
            uploadSelected(uploadStrategyRequest, this, null, dispatcher, PrefsHelper.getInt("u_e_f_c", 0));
        }
    }
}
