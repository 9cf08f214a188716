package app.report;

/** Says how long the Alex ping waits between uploads. */
public interface UploadFactory {
    /** Milliseconds since the last ping upload before another may start, for the ping's flush state. */
    long getInterval(int flushState);
}
