/*
 * Starts an upload chain once the gap since the dispatcher's session time is long enough:
 * 9,000,000 ms with no failures counted, 300,000 ms otherwise, or any negative gap. onTrigger
 * returns early while the sender is uploading. Next, if isFantasyApp accepts the app key, it
 * reports error code 7 and stops. Otherwise it calls uploadSelected with itself as trigger, and
 * its buildBatch ignores the request and event list.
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

/**
 * Upload when enough time has passed since the dispatcher's session time
 */
public class ForegroundUploadTrigger extends EventUploader implements UploadTrigger {
    /** check if the previous upload is overdue */
    private boolean isOverdue(EventDispatcher dispatcher) {
        int failureCount = PrefsHelper.getPrefs().getInt("u_e_f_c", 0);

        // Every upload callback rewrites the session time, so the wait restarts after each result.
        // With no failures, a gap of 9,000,001 ms is overdue and 9,000,000 is not.
        long waitingMilliseconds = System.currentTimeMillis()-dispatcher.getSessionTime();

        if(failureCount==0 && (waitingMilliseconds>9000000L ||
                waitingMilliseconds<0)  // no failures counted, so check the success interval
            ) {
            return true;
        }
        else if(failureCount!=0 && (waitingMilliseconds>300000L ||
                waitingMilliseconds<0)  // failures counted, so check the failure interval
            ) {
            return true;
        }

        return false;
    }

    @Override
    public UploadBatch buildBatch(UploadStrategyRequest request, EventStore store, List<AppEvent> events) {
        return store.createBatch(true);
    }

    public void onTrigger(Bundle bundle, EventDispatcher dispatcher) {
        Uploader sender = dispatcher.getSender();

        if(sender.isUploading()) {
            return;
        }

        // The overdue check runs first, so error 7 is reported only when an upload would otherwise
        // have started.
        if(isOverdue(dispatcher)) {
            if(EventValidator.isFantasyApp(dispatcher.getEventSink().getAppKey())) {
                EventReporter.reportErrorCode(7);
                return;
            }

            // The request is passed as null, which this class's buildBatch never reads.
            uploadSelected(null, this, null, dispatcher, PrefsHelper.getInt("u_e_f_c", 0));
        }
    }
}
