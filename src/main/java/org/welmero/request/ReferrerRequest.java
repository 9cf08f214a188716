package org.welmero.request;

import android.content.Context;
import android.util.Log;

import java.nio.ByteBuffer;

import org.welmero.DebugConfig;
import org.welmero.data.referrer.message.RecordStrings;
import app.model.RootRecord;
import org.welmero.extention.PrefHelper;
import org.welmero.model.ReferrerResult;

public class ReferrerRequest extends BaseTarget<ReferrerResult> {

    private String source;
    private final long lastUpdateTime;

    public ReferrerRequest(Context context, String source) {
        super(context);
        this.source = source;
        lastUpdateTime = PrefHelper.getLong(context, "sp_key_referrer_last_update_time", 0L);
    }

    /**
     * Returns a result only when the code is 0, the flag is 1 and a nested record is present;
     * every other response yields null.
     */
    protected ReferrerResult parseResponse(ByteBuffer body) {
        RootRecord res = RootRecord.getRootAs(body);
        int code = res.getCode();

        if (DebugConfig.debug) {
            Log.i("RAP", "[Server #" + res.getName() + "] Result = " + code + ", Message = " + res.getDescription());
        }

        // Code 12 is logged as an app id error even when debug logging is off.
        if (code == 12)
            Log.e("WARN!!!", "AppId Error, Please reconfirm");

        if (code == 0 && res.getFlag() == 1) {
            RecordStrings referrerItem = new RecordStrings();
            if (res.getNested(referrerItem) != null) {
                ReferrerResult result = new ReferrerResult(referrerItem, source);

                // the upload time is only recorded while the update time is unchanged since this request was built
                long cur = PrefHelper.getLong(getContext(), "sp_key_referrer_last_update_time", 0L);
                // A change to the update time since construction means newer data arrived, so the
                // upload time is then left alone.
                if (cur == lastUpdateTime)
                    PrefHelper.putLong(getContext(), "sp_key_referrer_last_upload_time", cur);
                return result;
            }
        }
        return null;
    }

    @Override
    protected ReferrerResult parseBody(ByteBuffer body) {
        return parseResponse(body);
    }
}
