package org.alex.analytics.biz.core.domain;

/** A batch recorded in the store until its upload succeeds: its id and its events' ids. */
public class PendingBatch {
    private final long id;
    private final String eventKeys;

    public PendingBatch(long id, String eventKeys) {
        this.id = id;
        this.eventKeys = eventKeys;
    }

    public long getId() {
        return id;
    }

    public String getEventKeys() {
        return eventKeys;
    }
}
