/*
 * Parcelable snapshot of one module's remote config, with its tag and version as strings and its
 * items in a Bundle.
 */
package org.welmero.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/** One module's remote config: its tag, its version and its items. */
public class RemoteConfig implements Parcelable {
    public final String tag;
    public final String version;
    public final Bundle items;

    public RemoteConfig(String tag, String version, Bundle items) {
        this.tag = tag;
        this.version = version;
        this.items = items;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tag);
        dest.writeString(version);
        dest.writeBundle(items);
    }

    public static final Creator<RemoteConfig> CREATOR = new Creator<RemoteConfig>() {
        @Override
        public RemoteConfig createFromParcel(Parcel in) {
            // The Bundle is read with this class's loader so that Parcelable values inside it can
            // be rebuilt. Tag, version and items must be read in the order they were written.
            return new RemoteConfig(in.readString(), in.readString(), in.readBundle(RemoteConfig.class.getClassLoader()));
        }

        @Override
        public RemoteConfig[] newArray(int size) {
            return new RemoteConfig[size];
        }
    };
}
