/*
 * Runs one upload chain over the event store. uploadSelected checks the network and asks the
 * trigger for a batch, then hands a non-empty batch to uploadBatch or falls back to uploadPending.
 * uploadBatch records the batch as pending, sends its events through the dispatcher's sender and,
 * on success, moves on to uploadPending or loops back to uploadSelected. uploadPending sends
 * stored pending batches one after another. Every callback stamps the dispatcher's session time
 * and rewrites the integer under u_e_f_c: 0 on success, the incoming failureCount plus one on any
 * error.
 */
package app.upload;

import analytics.tracker.AnalyticsSdk;
import app.analytics.core.EventDispatcher;
import app.net.Uploader;
import app.store.EventStore;
import app.analytics.util.PrefsHelper;

import java.util.List;

import org.alex.analytics.AnalyticsConfig;
import org.alex.analytics.biz.core.domain.AppEvent;
import org.alex.analytics.biz.core.domain.PendingBatch;
import org.alex.analytics.biz.core.domain.UploadBatch;
import org.alex.analytics.biz.core.domain.UploadStrategyRequest;
import org.b.identity.network.NetworkTypeUtil;

public class EventUploader {
    /** Upload a built batch, then continue with pending or remaining selected events */
    private void uploadBatch(UploadStrategyRequest request, UploadTrigger trigger, UploadBatch batch, EventDispatcher dispatcher, int failureCount) {
        EventStore store = dispatcher.getEventStore();
        Uploader sender = dispatcher.getSender();
        long pendingId = store.addPendingBatch(batch);

        // A result of -1 ends the method before anything is sent, so no callback runs and the
        // chain stops here.
        if(pendingId==-1) {
            return;
        }

        final List<AppEvent> events;

        // Type 1 batches send only their selected events; any other type sends the full list. The
        // same list is later passed to removeUploaded, so what is removed matches what was sent.
        if(batch.getType()==1) {
            events = batch.getSelectedEvents();
        }
        else {
            events = batch.getEvents();
        }

        // Fetched by id so the callback can release this batch on failure.
        PendingBatch pendingBatch = store.getPendingBatch(pendingId);

        sender.upload(events, dispatcher.getEventSink().getAppKey(), pendingBatch, new Uploader.UploadCallback() {
            @Override
            public void onResult(int errorCode) {
                // Set on every result, success or error; the foreground and normal-use triggers
                // measure elapsed time from it.
                dispatcher.setSessionTime(System.currentTimeMillis());

                if(errorCode==0) {
                    PrefsHelper.putInt("u_e_f_c", 0);
                    store.removeUploaded(pendingId, events);
                    sender.setUploading(false);

                    // A batch below MAX_EVENT_COUNT_FOR_UPLOAD moves the chain to stored pending
                    // batches. A full batch loops back to uploadSelected with a null event list to
                    // build the next batch. For example, with a limit of 100, a batch of 40 goes
                    // to uploadPending and a batch of 100 loops back.
                    if(batch.getEventCount()<AnalyticsConfig.MAX_EVENT_COUNT_FOR_UPLOAD.getValue()) { // continue with pending uploading
                        uploadPending(dispatcher, failureCount);
                    }
                    else {  // continue with remaining selected uploading
                        uploadSelected(request, trigger, null, dispatcher, failureCount);
                    }
                }
                else if(errorCode==-2 || errorCode==-3) {
                    // For -2 and -3 the batch is released and the uploading flag cleared. The
                    // counter grows from the failureCount passed in, not from the stored value.
                    store.releasePendingBatch(pendingBatch);
                    sender.setUploading(false);
                    PrefsHelper.putInt("u_e_f_c", failureCount+1);
                }
                else if(errorCode==-11) {
                    // -11 releases the batch but leaves the sender's uploading flag unchanged.
                    store.releasePendingBatch(pendingBatch);
                    PrefsHelper.putInt("u_e_f_c", failureCount+1);
                }
                else {
                    // Any other nonzero code clears the flag without releasing the pending batch.
                    sender.setUploading(false);
                    PrefsHelper.putInt("u_e_f_c", failureCount+1);
                }
            }
        });

        store.markPendingBatch(pendingId);
    }

    /** Check and upload pending events */
    protected void uploadPending(final EventDispatcher dispatcher, final int failureCount) {
        EventStore store = dispatcher.getEventStore();
        Uploader sender = dispatcher.getSender();
        // A null result means no pending batch, and the method returns without uploading.
        PendingBatch nextBatch = store.getNextPendingBatch();

        if(nextBatch!=null) {
            final long pendingId = nextBatch.getId();
            final List<AppEvent> events = store.loadPendingEvents(nextBatch.getEventKeys());

            // A batch whose keys load null or no events is deleted instead of sent, and the chain
            // ends there.
            if(events!=null && events.size()>0) {
                sender.upload(events, dispatcher.getEventSink().getAppKey(), nextBatch, new Uploader.UploadCallback() {
                    @Override
                    public void onResult(int errorCode) {
                        dispatcher.setSessionTime(System.currentTimeMillis());

                        if (errorCode == 0) {
                            PrefsHelper.putInt("u_e_f_c", 0);
                            store.removeUploaded(pendingId, events);
                            sender.setUploading(false);
                            // Re-reads the counter just set to 0 and recurses, so batches go out
                            // one by one until none is left or a result is nonzero.
                            uploadPending(dispatcher, PrefsHelper.getInt("u_e_f_c", 0));
                        }
                        else if (errorCode == -2 || errorCode == -3) {
                            store.releasePendingBatch(nextBatch);
                            PrefsHelper.putInt("u_e_f_c", failureCount+1);
                            sender.setUploading(false);
                        }
                        else if (errorCode == -11) {
                            store.releasePendingBatch(nextBatch);
                            PrefsHelper.putInt("u_e_f_c", failureCount+1);
                        }
                        else {
                            PrefsHelper.putInt("u_e_f_c", failureCount+1);
                            sender.setUploading(false);
                        }
                    }
                });

                store.markPendingBatch(pendingId);
            }
            else {
                store.deletePendingBatch(pendingId);
            }
        }
    }

    /** If the network is available, upload the batch built by the trigger, or pending events when it is empty */
    protected void uploadSelected(UploadStrategyRequest request, UploadTrigger trigger, List<AppEvent> events, EventDispatcher dispatcher, int failureCount) {
        // With no network the method returns at once: no batch is built and the counter is left
        // unchanged.
        if(NetworkTypeUtil.isNetworkAvailable(AnalyticsSdk.getAppContext())) {
            // events may be null, as when uploadBatch loops back; each trigger's buildBatch
            // decides what goes into the batch.
            UploadBatch batch = trigger.buildBatch(request, dispatcher.getEventStore(), events);

            // An empty batch falls through to the pending queue, so stored pending batches still
            // go out when there is nothing new.
            if(batch.getEventCount()>0) {
                uploadBatch(request, trigger, batch, dispatcher, failureCount);
            }
            else {
                uploadPending(dispatcher, failureCount);
            }
        }
    }
}
