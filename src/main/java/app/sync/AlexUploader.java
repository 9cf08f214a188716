/*
 * Runs the Alex ping's upload when its interval has passed. handleAlexData takes the AlexData from
 * the bundle and returns if there is none or the sender is already uploading. It then compares the
 * time since the last stored ping with the interval the data's factory gives for the bundle's
 * flush state. When the ping is due, it stores the current time and calls uploadSelected with
 * itself as trigger, so buildBatch asks the store for the batch.
 */
package app.sync;

import android.os.Bundle;

import java.util.List;

import app.analytics.core.EventDispatcher;
import app.analytics.util.PrefsHelper;
import app.store.EventStore;
import app.upload.EventUploader;
import app.upload.UploadTrigger;
import org.alex.analytics.biz.core.domain.AlexData;
import org.alex.analytics.biz.core.domain.AppEvent;
import org.alex.analytics.biz.core.domain.UploadBatch;
import org.alex.analytics.biz.core.domain.UploadStrategyRequest;

/** The Alex ping: uploads what is stored when its interval policy allows. */
public class AlexUploader extends EventUploader implements UploadTrigger {
    @Override
    public UploadBatch buildBatch(UploadStrategyRequest request, EventStore store, List<AppEvent> events) {
        return store.createBatch(true);
    }

    public void handleAlexData(Bundle bundle, EventDispatcher dispatcher) {
        AlexData data = bundle.getParcelable("b_k_s_d");
        if (data == null || dispatcher.getSender().isUploading()) {
            return;
        }
        long now = System.currentTimeMillis();
        long elapsed = now - PrefsHelper.getLong("l_a_p_t", 0L);
        // A negative elapsed time means the clock is now earlier than the stored time; the ping
        // then runs instead of waiting for the clock to catch up.
        if (elapsed >= data.getFactory().getInterval(bundle.getInt("b_k_s_f_s")) || elapsed < 0) {
            PrefsHelper.putLong("l_a_p_t", now);
            uploadSelected(null, this, null, dispatcher, PrefsHelper.getInt("u_e_f_c", 0));
        }
    }
}
