/*
 * Immutable result of a referrer request. It is built from the RecordStrings table plus the
 * trigger that started the request, and it crosses processes as a Parcelable.
 */
package org.welmero.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.welmero.data.referrer.message.RecordStrings;

/** The server's answer to a referrer request, handed to listeners as the activation. */
public class ReferrerResult implements Parcelable {
    /** What asked for it: "start", "referrer", "home". */
    public final String trigger;
    public final String referrer;
    public final String clientId;
    public final String token;

    public ReferrerResult(RecordStrings record, String source) {
        // The caller supplies the source; the other three strings come from the table, and any
        // field missing there becomes null.
        this(source, record.getReferrer(), record.getClientId(), record.getToken());
    }

    /**
     * Used by CREATOR to rebuild the object from its four strings without a table.
     */
    private ReferrerResult(String trigger, String referrer, String clientId, String token) {
        this.trigger = trigger;
        this.referrer = referrer;
        this.clientId = clientId;
        this.token = token;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order trigger, referrer, client id, token must match the four reads in
        // createFromParcel, which Java evaluates left to right.
        dest.writeString(trigger);
        dest.writeString(referrer);
        dest.writeString(clientId);
        dest.writeString(token);
    }

    public static final Creator<ReferrerResult> CREATOR = new Creator<ReferrerResult>() {
        @Override
        public ReferrerResult createFromParcel(Parcel in) {
            return new ReferrerResult(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public ReferrerResult[] newArray(int size) {
            return new ReferrerResult[size];
        }
    };
}
