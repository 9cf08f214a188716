/*
 * Parcelable holder of a single command string. writeToParcel writes it and CREATOR reads it back,
 * and a null command stays null.
 */
package org.welmero.model;

import android.os.Parcel;
import android.os.Parcelable;

/** The data of a cloud action broadcast: the command it carries. */
public class CloudActionData implements Parcelable {
    public final String command;

    public CloudActionData(String command) {
        this.command = command;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This must match the read in createFromParcel; any added field has to be written and read
        // in the same position.
        dest.writeString(command);
    }

    public static final Creator<CloudActionData> CREATOR = new Creator<CloudActionData>() {
        @Override
        public CloudActionData createFromParcel(Parcel in) {
            return new CloudActionData(in.readString());
        }

        @Override
        public CloudActionData[] newArray(int size) {
            return new CloudActionData[size];
        }
    };
}
