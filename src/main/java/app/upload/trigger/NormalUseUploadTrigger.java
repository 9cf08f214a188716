/*
 * Reads an UploadStrategyRequest from the bundle, lets it load events and decide, then acts on the
 * decision. 1 uploads through uploadSelected with those events, 2 sends pending batches, and any
 * other value does nothing. It returns early while the sender is uploading, or after reporting
 * error code 7 when isFantasyApp accepts the app key. A missing request also does nothing.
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

/** Upload according to the decision of the strategy request passed in the bundle */
public class NormalUseUploadTrigger extends EventUploader implements UploadTrigger {
    @Override
    public UploadBatch buildBatch(UploadStrategyRequest request, EventStore store, List<AppEvent> events) {
        // Built from the request's app key; the events passed in are not used here.
        return store.createBatchForKey(request.getAppKey(), true);
    }

    public void onTrigger(Bundle bundle, EventDispatcher dispatcher) {
        // Read before the early returns, but a null result is checked only after both of them.
        UploadStrategyRequest uploadStrategyRequest = bundle.getParcelable("b_k_e_d");
        Uploader sender = dispatcher.getSender();

        if(sender.isUploading()) {
            return;
        }

        if(EventValidator.isFantasyApp(dispatcher.getEventSink().getAppKey())) {
            EventReporter.reportErrorCode(7);
            return;
        }

        if(uploadStrategyRequest!=null) {
            // Can be negative if the clock moved back, which NormalUseUploadPolicy treats as due.
            long timeFromPreviousUpload = System.currentTimeMillis()-dispatcher.getSessionTime();

            List<AppEvent> events = uploadStrategyRequest.loadEvents(dispatcher.getEventStore(), uploadStrategyRequest.getAppKey());

            int failureCount = PrefsHelper.getPrefs().getInt("u_e_f_c", 0);

            int decision = uploadStrategyRequest.decideUpload(events, timeFromPreviousUpload, failureCount, dispatcher.getEventStore());

            if(decision==1) {
                // The loaded events are forwarded, though this class's buildBatch does not read
                // them.
                uploadSelected(uploadStrategyRequest, this, events, dispatcher, failureCount);
            }
            else if(decision==2) {
                uploadPending(dispatcher, failureCount);
            }
        }
    }
}
