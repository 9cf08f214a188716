package org.alex.analytics;

/** The config an app extends: its channel, version and report switch feed the SDK's config. */
public abstract class BaseAnalyticsConfig extends AnalyticsConfig {

    public abstract String getChannelId();

    public abstract String getAppVersion();

    public boolean isReportEnabled() {
        return true;
    }

    public String getExtraInfo() {
        return "";
    }

    @Override
    public String getChannel() {
        return getChannelId();
    }

    @Override
    public String getVersionName() {
        return getAppVersion();
    }

    @Override
    public boolean isUploadAllowed() {
        return isReportEnabled();
    }
}
