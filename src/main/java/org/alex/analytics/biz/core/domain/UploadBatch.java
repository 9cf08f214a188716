/*
 * Holds the events taken from the store for one upload, with an int type. The list is kept as
 * given, not copied.
 */
package org.alex.analytics.biz.core.domain;

import java.util.List;

/** Events taken from the store for one upload. */
public class UploadBatch {
    private final int type;
    private final List<AppEvent> events;

    public UploadBatch(int type, List<AppEvent> events) {
        this.type = type;
        this.events = events;
    }

    public int getType() {
        return type;
    }

    public List<AppEvent> getEvents() {
        return events;
    }

    /**
     * This returns the same list as getEvents, with no filtering.
     */
    public List<AppEvent> getSelectedEvents() {
        return events;
    }

    public int getEventCount() {
        // A null event list makes this throw NullPointerException.
        return events.size();
    }
}
