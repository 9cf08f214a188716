/*
 * Supplies the analytics library's settings. Tags, client id and channel come from channel
 * preferences through the static application context; reporting is always enabled, and the version
 * is the application tag. These calls rely on LiveApplication having set that context first.
 */
package org.lanvavik.com.preview.core;

import java.util.List;

import org.alex.analytics.BaseAnalyticsConfig;
import org.bridevo.prefs.ChannelManager;

public class AnalyticsConfig extends BaseAnalyticsConfig {

    @Override
    public List<String> getTags() {
        return ChannelManager.getTags(LiveApplication.appContext);
    }

    @Override
    public String getClientId() {
        return ChannelManager.getClientId(LiveApplication.appContext);
    }

    @Override
    public String getChannelId() {
        return ChannelManager.getChannelId(LiveApplication.appContext);
    }

    @Override
    public boolean isReportEnabled() {
        return true;
    }

    @Override
    public String getAppVersion() {
        return LiveApplication.getAppTag();
    }

    @Override
    public String getExtraInfo() {
        return "";
    }

}
