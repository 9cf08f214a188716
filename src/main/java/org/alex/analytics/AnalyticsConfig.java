/*
 * Declares the base analytics config that the SDK reads through IAnalyticsConfig. Most getters
 * return neutral defaults: zero, false or null. Upload is allowed, the upload type is automatic,
 * and the server host comes from a JVM system property. It also re-exposes upload-tuning
 * SdkSetting constants under this class's name.
 */
package org.alex.analytics;

import java.util.List;

/**
 * An app's analytics config: a public class with a no-argument constructor that the service
 * builds by name. The server address is read from the system property "alex.server".
 */
public abstract class AnalyticsConfig implements IAnalyticsConfig {
    /**
     * These are aliases of the SdkSetting constants themselves, so reading or setting through them
     * acts on the same values held in SettingsStore.
     */
    public static final SdkSetting MAX_EVENT_COUNT_FOR_UPLOAD = SdkSetting.MAX_EVENT_COUNT_FOR_UPLOAD;
    public static final SdkSetting MAX_RECORD_COUNT_FOR_UPLOADING_AT_NORMAL_USE = SdkSetting.MAX_RECORD_COUNT_FOR_UPLOADING_AT_NORMAL_USE;
    public static final SdkSetting MAX_INTERVAL_MILLISECOND_FOR_UPLOADING_SUCCESS_AT_NORMAL_USE = SdkSetting.MAX_INTERVAL_MILLISECOND_FOR_UPLOADING_SUCCESS_AT_NORMAL_USE;
    public static final SdkSetting MAX_INTERVAL_MILLISECOND_FOR_UPLOADING_FAILURE_AT_NORMAL_USE = SdkSetting.MAX_INTERVAL_MILLISECOND_FOR_UPLOADING_FAILURE_AT_NORMAL_USE;

    /**
     * getUploadType reports the ordinal of a member, so the declaration order here fixes the
     * numbers: AUTO is 0 and EXPLICIT_ONLY is 1.
     */
    public enum UploadMode { AUTO, EXPLICIT_ONLY }

    @Override
    public int getProductId() {
        return 0;
    }

    @Override
    public List<String> getTags() {
        return null;
    }

    @Override
    public String getChannel() {
        return null;
    }

    @Override
    public String getClientId() {
        return null;
    }

    @Override
    public boolean isDebug() {
        return false;
    }

    @Override
    public int getVersionCode() {
        return 0;
    }

    @Override
    public String getVersionName() {
        return null;
    }

    @Override
    public String getServerHost() {
        // This is null when the property is unset, because no fallback host is given here.
        return System.getProperty("alex.server");
    }

    @Override
    public String getBackupServerHost() {
        return null;
    }

    @Override
    public boolean isUploadAllowed() {
        return true;
    }

    @Override
    public String getOldClientId() {
        return null;
    }

    @Override
    public String getUserId() {
        return null;
    }

    @Override
    public int getUploadType() {
        // Reports 0, the ordinal of AUTO.
        return UploadMode.AUTO.ordinal();
    }
}
