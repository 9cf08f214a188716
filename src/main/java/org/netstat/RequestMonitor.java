package org.netstat;

/** Network code reports each finished request here; the listener set gets them. */
public class RequestMonitor {
    private static volatile RequestListener listener;

    public static void setListener(RequestListener requestListener) {
        listener = requestListener;
    }

    public static void report(Snowflake record) {
        RequestListener current = listener;
        if (current != null) {
            current.onRequestFinished(record);
        }
    }
}
