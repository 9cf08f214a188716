package org.alex.analytics.biz.core.domain;

import android.os.Parcel;

import app.upload.UploadPolicy;

/** An event on its way through the dispatcher, with the upload policy chosen for it. */
public class EventEnvelope extends UploadStrategyRequest {
    private final AppEvent event;

    private EventEnvelope(AppEvent event, String appKey, UploadPolicy policy) {
        super(appKey, policy);
        this.event = event;
    }

    private EventEnvelope(Parcel in) {
        super(in);
        event = in.readInt() != 0 ? AppEvent.CREATOR.createFromParcel(in) : null;
    }

    public static EventEnvelope create(AppEvent event, String appKey, UploadPolicy policy) {
        return new EventEnvelope(event, appKey, policy);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(event != null ? 1 : 0);
        if (event != null) {
            event.writeToParcel(out, flags);
        }
    }

    public static final Creator<EventEnvelope> CREATOR = new Creator<EventEnvelope>() {
        @Override
        public EventEnvelope createFromParcel(Parcel in) {
            return new EventEnvelope(in);
        }

        @Override
        public EventEnvelope[] newArray(int size) {
            return new EventEnvelope[size];
        }
    };

    public AppEvent getEvent() {
        return event;
    }

    /** An event for immediate upload (strategy id 4) is flushed at once. */
    public boolean isFlushNow() {
        return event != null && "4".equals(event.getStrategyId());
    }

    public boolean isDelayed() {
        return event != null && (event.getFromId() & AppEvent.FLAG_DELAYED) != 0;
    }

    /** Milliseconds to wait before flushing the buffer: none when flushing now or 20 events wait, else 2 s. */
    public long getDelay(int pendingCount) {
        return isFlushNow() || pendingCount >= 20 ? 0L : 2000L;
    }
}
