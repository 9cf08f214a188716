package org.welmero.module;

/** A module loaded by class name: the tags it asks the profile server about, and their timing. */
public interface NeptuneModule extends NeptuneListener {
    String[] getTags();

    /** Seconds between two requests for tag. */
    int getInterval(String tag);

    int getTimeout(String tag);
}
