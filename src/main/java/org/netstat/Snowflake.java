package org.netstat;

/** The timings (ms) and sizes of one finished network request. */
public interface Snowflake {
    String getCategory();

    String getUrl();

    long getRequestSize();

    long getResponseSize();

    String getLogId();

    String getResultCode();

    long getRequestWaitTime();

    long getConnectTime();

    long getResponseTime();

    long getParseTime();

    long getAssembleTime();

    long getTotalTime();

    int getNetworkType();

    long getDnsTime();

    Throwable getException();
}
