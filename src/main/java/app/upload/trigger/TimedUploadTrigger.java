package app.upload.trigger;

import analytics.tracker.EventReporter;
import app.analytics.core.EventDispatcher;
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

/** Upload if enough time has passed since the last recorded upload time */
public class TimedUploadTrigger extends EventUploader implements UploadTrigger {
    /** Check whether the interval since the last upload time has passed, or the clock went back */
    private boolean isDueByInterval(long lastUploadTime, long nowTimeStamp) {
        // The elapsed time is now minus the last upload timestamp.
        int failureCount = PrefsHelper.getInt("u_e_f_c", 0);

        // With no failures the interval is 1 hour (3,600,000 ms); after failures it is 15 minutes
        // (900,000 ms). A negative elapsed time, meaning the clock went back, always counts as
        // due.
        if(failureCount==0 && (nowTimeStamp-lastUploadTime>3600000L ||
                nowTimeStamp-lastUploadTime<0)  // no failures counted, so check the success interval
            ) {
            return true;
        }
        else if(failureCount!=0 && (nowTimeStamp-lastUploadTime>900000L ||
                nowTimeStamp-lastUploadTime<0)  // failures counted, so check the failure interval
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
        // The pending task is cleared first, even when the trigger then returns early.
        dispatcher.setPendingTask(null);

        if(dispatcher.getSender().isUploading()) {
            return;
        }

        // Uses isExcludedApp, where the other triggers use isFantasyApp.
        if(EventValidator.isExcludedApp(dispatcher.getEventSink().getAppKey())) {
            EventReporter.reportErrorCode(7);
            return;
        }

        // Is it time to upload?
        long nowTimeStamp = System.currentTimeMillis();
        long lastUploadTime = PrefsHelper.getLong("l_e_u_t", 0L);
        if(isDueByInterval(lastUploadTime, nowTimeStamp)) {
            // The timestamp is stored before the upload, so a failed or skipped upload still waits
            // a full interval.
            PrefsHelper.putLong("l_e_u_t", nowTimeStamp);
            // A null request is fine here because buildBatch ignores it.
            uploadSelected(null, this, null, dispatcher, PrefsHelper.getInt("u_e_f_c", 0));
        }
    }
}
