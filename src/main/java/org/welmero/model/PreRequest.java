package org.welmero.model;

/** A module tag to ask the profile server about, with its last time and its interval in seconds. */
public class PreRequest {
    public final String tag;
    public final long last;
    public final int interval;

    public PreRequest(String tag, long last, int interval) {
        this.tag = tag;
        this.last = last;
        this.interval = interval;
    }

    @Override
    public String toString() {
        return tag;
    }
}
