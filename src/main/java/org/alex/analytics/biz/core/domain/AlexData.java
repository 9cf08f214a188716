/*
 * Wraps the upload factory for the Alex ping so it can cross a Parcel. Only the factory's class
 * name is written. Reading rebuilds the factory with that class's no-argument constructor, so any
 * state in the factory instance does not survive.
 */
package org.alex.analytics.biz.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import app.report.UploadFactory;

/** The Alex ping, with the policy that says how often it may upload. */
public class AlexData implements Parcelable {
    private final UploadFactory factory;

    /**
     * Instances come only from create or the Parcel creator.
     */
    private AlexData(UploadFactory factory) {
        this.factory = factory;
    }

    public static AlexData create(UploadFactory factory) {
        return new AlexData(factory);
    }

    public UploadFactory getFactory() {
        return factory;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only the class name is written, never the factory's fields.
        out.writeString(factory.getClass().getName());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AlexData> CREATOR = new Creator<AlexData>() {
        @Override
        public AlexData createFromParcel(Parcel in) {
            try {
                // This needs the factory class on the reader's class path with an accessible
                // no-argument constructor. Any failure, such as a missing class, surfaces as
                // IllegalStateException.
                return new AlexData((UploadFactory) Class.forName(in.readString()).newInstance());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AlexData[] newArray(int size) {
            return new AlexData[size];
        }
    };
}
