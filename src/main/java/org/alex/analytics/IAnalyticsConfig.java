/*
 * Lists the values the SDK pulls from an app's config: identity, version, server hosts, upload
 * permission and upload mode.
 */
package org.alex.analytics;

import java.util.List;

/** What the SDK reads from an app's analytics config. */
public interface IAnalyticsConfig {
    int getProductId();

    List<String> getTags();

    String getChannel();

    String getClientId();

    boolean isDebug();

    int getVersionCode();

    String getVersionName();

    String getServerHost();

    String getBackupServerHost();

    boolean isUploadAllowed();

    String getOldClientId();

    String getUserId();

    /**
     * AnalyticsConfig answers with an ordinal of its UploadMode enum.
     */
    int getUploadType();
}
