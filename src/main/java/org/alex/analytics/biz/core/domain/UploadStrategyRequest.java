/*
 * Pairs a module's app key with an upload policy and delegates loading and upload decisions to
 * that policy. Across a Parcel only the key and the policy's class name travel. The reader
 * rebuilds the policy with its no-argument constructor. EventEnvelope extends this and writes its
 * event after these two fields.
 */
package org.alex.analytics.biz.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import app.store.EventStore;
import app.upload.UploadPolicy;

/** The upload policy chosen for a module (its app key), handed to the upload triggers. */
public class UploadStrategyRequest implements Parcelable {
    private final String appKey;
    private final UploadPolicy policy;

    /**
     * This is package-private; instances come from EventEnvelope.create or the Parcel creator.
     */
    UploadStrategyRequest(String appKey, UploadPolicy policy) {
        this.appKey = appKey;
        this.policy = policy;
    }

    UploadStrategyRequest(Parcel in) {
        appKey = in.readString();
        try {
            // A policy class missing on the reader's side, or one without an accessible
            // no-argument constructor, fails as IllegalStateException. Policy instance state is
            // not carried.
            policy = (UploadPolicy) Class.forName(in.readString()).newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(appKey);
        // Subclasses write their own fields after these two strings, so this order must stay first
        // and fixed.
        out.writeString(policy.getClass().getName());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UploadStrategyRequest> CREATOR = new Creator<UploadStrategyRequest>() {
        @Override
        public UploadStrategyRequest createFromParcel(Parcel in) {
            return new UploadStrategyRequest(in);
        }

        @Override
        public UploadStrategyRequest[] newArray(int size) {
            return new UploadStrategyRequest[size];
        }
    };

    public String getAppKey() {
        return appKey;
    }

    /**
     * The app key is passed in rather than taken from the field, so callers choose which module's
     * events the policy loads.
     */
    public List<AppEvent> loadEvents(EventStore store, String appKey) {
        return policy.loadEvents(store, appKey);
    }

    /**
     * The int result is whatever the policy returns; its meaning is defined by UploadPolicy.
     */
    public int decideUpload(List<AppEvent> events, long intervalFromPreviousUpload, int failureCount, EventStore store) {
        return policy.decideUpload(events, intervalFromPreviousUpload, failureCount, store);
    }
}
