package org.cloud;

/** Settings and callbacks of the request client: retries, the backup channel and server updates. */
public interface CloudRequestCallback {
    boolean shouldUseBackupChannel();

    void onCloudUpdated(String cloudId, long remoteTimestamp);

    void onRetry();

    /** True while requests go through the backup channel. */
    default boolean isEnabled() {
        return shouldUseBackupChannel();
    }
}
