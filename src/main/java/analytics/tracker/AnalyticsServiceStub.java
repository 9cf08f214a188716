/*
 * Binder side of the analytics service, served by the provider in AnalyticsSdk.init; each method
 * hands the call to EventManager or to SettingsStore. The event, callback and debug methods check
 * the default value of the ENABLE_ALEX setting rather than a stored value. canUpload,
 * isPersonalDataAllowed, getUploadType and the setting accessors are not gated.
 */
package analytics.tracker;

import android.os.Bundle;

import app.analytics.core.EventManager;
import org.alex.analytics.IAnalyticsCallback;
import org.alex.analytics.IAnalyticsService;
import org.alex.analytics.SdkSetting;
import org.alex.analytics.SettingsStore;

class AnalyticsServiceStub extends IAnalyticsService.Stub {
    /**
     * Taken from EventManager.getInstance() once, when the stub is constructed.
     */
    private EventManager core = EventManager.getInstance();

    @Override
    public void init(String className) {
        if (SdkSetting.ENABLE_ALEX.getDefaultBoolean()) {
            // getCallingPid gives the pid of the client process making this binder call.
            core.init(className, getCallingPid());
        }
    }

    @Override
    public void sendInnerEvent(Bundle bundle) {
        if (SdkSetting.ENABLE_ALEX.getDefaultBoolean()) {
            core.sendInnerEvent(bundle);
        }
    }

    @Override
    public void onCustomEvent(String path) {
        if (SdkSetting.ENABLE_ALEX.getDefaultBoolean()) {
            core.onCustomEvent(path);
        }
    }

    @Override
    public void countEvent(String eventName) {
        if (SdkSetting.ENABLE_ALEX.getDefaultBoolean()) {
            core.countEvent(eventName);
        }
    }


    @Override
    public void addCallback(IAnalyticsCallback callback) {
        if (SdkSetting.ENABLE_ALEX.getDefaultBoolean()) {
            core.addCallback(callback);
        }
    }

    @Override
    public void removeCallback(IAnalyticsCallback callback) {
        if (SdkSetting.ENABLE_ALEX.getDefaultBoolean()) {
            core.removeCallback(callback);
        }
    }

    @Override
    public void setDebugEnabled(boolean enabled) {
        if (SdkSetting.ENABLE_ALEX.getDefaultBoolean()) {
            core.setDebugEnabled(enabled);
        }
    }

    @Override
    public void setUploadEnabled(boolean enabled) {
        if (SdkSetting.ENABLE_ALEX.getDefaultBoolean()) {
            core.setUploadEnabled(enabled);
        }
    }

    @Override
    public boolean canUpload() {
        return core.canUpload();
    }

    @Override
    public boolean isPersonalDataAllowed() {
        return core.isPersonalDataAllowed();
    }

    @Override
    public void trackUrgentEvent(String moduleName, int eventId, Bundle extras, int flags, int uploadType, long time, boolean useHighDao, boolean persist) {
        if (SdkSetting.ENABLE_ALEX.getDefaultBoolean()) {
            core.trackUrgentEvent(moduleName, eventId, extras, flags, uploadType, time, useHighDao, persist);
        }
    }

    @Override
    public void trackEvent(String moduleName, int eventId, Bundle extras, int flags, int uploadType, long time, boolean useHighDao, boolean persist) {
        if (SdkSetting.ENABLE_ALEX.getDefaultBoolean()) {
            core.trackEvent(moduleName, eventId, extras, flags, uploadType, time, useHighDao, persist);
        }
    }

    /**
     * The core receives pid first and count second, the reverse of this method's order. The 0
     * returned when gated off reads to ActivityLifecycleTracker as the app going to background.
     */
    @Override
    public int updateEventCount(int count, int pid) {
        if (SdkSetting.ENABLE_ALEX.getDefaultBoolean()) {
            return core.updateEventCount(pid, count);
        }
        return 0;
    }

    @Override
    public int getUploadType() {
        return core.getUploadType();
    }

    /**
     * Keys are SdkSetting ordinals sent by AnalyticsSdk, so both sides must share the same enum
     * order.
     */
    @Override
    public void setSetting(int key, int value) {
        SettingsStore.set(key, value);
    }

    @Override
    public boolean getBooleanSetting(int key) {
        return SettingsStore.getBoolean(key);
    }

    @Override
    public long getLongSetting(int key) {
        return SettingsStore.getLong(key);
    }
}
