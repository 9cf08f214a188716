/*
 * Wraps an IAnalyticsConfig created by class name and forwards the config calls to it, except for
 * version code and name. Those two are captured at construction and refilled on read when invalid.
 * A non-positive code is replaced by the package's version code, and an empty name is asked from
 * the wrapped config again, with an error logged if it is still empty.
 */
package analytics.tracker;

import android.text.TextUtils;
import android.util.Log;

import java.util.List;

import org.alex.analytics.IAnalyticsConfig;
import org.base.identity.utils.PackageUtils;

/**
 * 通过反射实例化appClass
 */
public class ReflectiveAnalytics implements IAnalyticsConfig {
    private int versionCode;
    private String versionName;
    private final IAnalyticsConfig delegate;

    /**
     * The class needs an accessible no-arg constructor and must implement IAnalyticsConfig, or a
     * reflection exception or ClassCastException is thrown.
     */
    public ReflectiveAnalytics(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        this.delegate = (IAnalyticsConfig) Class.forName(className).newInstance();
        this.versionName = delegate.getVersionName();
        this.versionCode = delegate.getVersionCode();
    }

    @Override
    public int getProductId() {
        return delegate.getProductId();
    }

    @Override
    public List<String> getTags() {
        return delegate.getTags();
    }

    @Override
    public String getChannel() {
        return delegate.getChannel();
    }

    @Override
    public String getClientId() {
        return delegate.getClientId();
    }

    @Override
    public boolean isDebug() {
        return delegate.isDebug();
    }

    @Override
    public int getVersionCode() {
        // Example: a wrapped config that returns 0 makes the first call read the installed
        // package's version code, which later calls reuse.
        if (versionCode <= 0) {
            versionCode = PackageUtils.getVersionCode(AnalyticsSdk.getAppContext());
        }
        return versionCode;
    }

    @Override
    public String getVersionName() {
        if (TextUtils.isEmpty(versionName)) {
            versionName = delegate.getVersionName();
        }
        if (TextUtils.isEmpty(versionName)) {
            Log.e("", "versionName can not be NULL or empty");
        }
        // Can still return null or empty after the error is logged.
        return versionName;
    }

    @Override
    public String getServerHost() {
        return delegate.getServerHost();
    }

    @Override
    public String getBackupServerHost() {
        return delegate.getBackupServerHost();
    }

    @Override
    public boolean isUploadAllowed() {
        return delegate.isUploadAllowed();
    }

    @Override
    public String getOldClientId() {
        return delegate.getOldClientId();
    }

    @Override
    public String getUserId() {
        return delegate.getUserId();
    }

    @Override
    public int getUploadType() {
        return delegate.getUploadType();
    }

    @Override
    public String toString() {
        return "";
    }
}
