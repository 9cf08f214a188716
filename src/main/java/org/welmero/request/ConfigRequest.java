/*
 * Parses the config server's answer and stores its records in remote prefs. It then sends one
 * analytics event with the request type, the answer code, the elapsed time and whether records
 * were found.
 */
package org.welmero.request;

import android.content.Context;

import java.nio.ByteBuffer;

import app.model.RecordList;
import app.model.RootRecord;
import core.record.RecordHeader;
import org.bridevo.prefs.RemotePrefs;
import org.welmero.event.AnalyticsReporter;
import org.welmero.event.EventBundles;

/**
 * Stores the config answer's key/value records in the "neptune" prefs: "up_intv" (seconds between
 * config requests) as an int, the others, such as "rc_token", as strings.
 */
public class ConfigRequest extends BaseTarget<Boolean> {
    private final String type;
    /**
     * Set when the object is built, so the measured duration covers everything from creating this
     * target until parsing finishes.
     */
    private final long startTime = System.currentTimeMillis();

    public ConfigRequest(Context context, String type) {
        super(context);
        this.type = type;
    }

    @Override
    protected Boolean parseBody(ByteBuffer body) {
        RootRecord res = RootRecord.getRootAs(body);
        int code = res.getCode();
        // Records are read only when the code is 0 and the flag is 1; otherwise nothing is stored
        // and the result is false.
        RecordList list = code == 0 && res.getFlag() == 1 ? res.getNested(new RecordList()) : null;
        if (list != null) {
            for (int i = 0; i < list.getLength(); i++) {
                RecordHeader header = list.getHeader(i);
                if ("up_intv".equals(header.getKey())) {
                    // A non-numeric up_intv value makes Integer.parseInt throw, which leaves the
                    // loop early and skips the event below.
                    RemotePrefs.putInt(getContext(), "neptune", header.getKey(), Integer.parseInt(header.getValue()));
                } else {
                    RemotePrefs.putString(getContext(), "neptune", header.getKey(), header.getValue());
                }
            }
        }
        long duration = System.currentTimeMillis() - startTime;
        AnalyticsReporter.sendEvent(67297653, EventBundles.buildEnd(type, code, duration, 0, list != null, 0), true);
        return list != null;
    }
}
