package org.welmero.data.referrer.message;

import com.google.flatbuffers.Table;

/** The referrer answer: the referrer the server knows, and the client id and token it gives. */
public final class RecordStrings extends Table {
    public String getReferrer() {
        return string(4);
    }

    public String getClientId() {
        return string(6);
    }

    public String getToken() {
        return string(8);
    }

    private String string(int field) {
        int o = __offset(field);
        return o != 0 ? __string(o + bb_pos) : null;
    }
}
