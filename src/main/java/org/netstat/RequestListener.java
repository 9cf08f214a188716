/*
 * Receives the timing and size record of each finished network request.
 */
package org.netstat;

public interface RequestListener {
    void onRequestFinished(Snowflake record);
}
