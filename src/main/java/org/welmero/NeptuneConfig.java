/*
 * Holds the app's settings for the library: the package name given at construction, plus the
 * server addresses and the event profile that subclasses supply. getBackupProfile and
 * getPersistConfig call the subclass factories on first use and cache the result under the object
 * lock. checkConfig compares the running app's package with the configured one and also requires
 * server addresses.
 */
package org.welmero;

import android.content.Context;

import core.error.InitException;
import org.shared.identity.util.ProcessUtils;
import org.welmero.config.PersistConfig;
import org.welmero.download.Downloader;
import org.welmero.event.BackupProfile;

/** What the app tells the library: its package, servers, version and where events go. */
public abstract class NeptuneConfig {
    private final String packageName;
    private boolean syncEnabled = true;
    private boolean backupEnabled = true;
    private BackupProfile backupProfile;
    private PersistConfig persistConfig;

    public NeptuneConfig(String packageName) {
        this.packageName = packageName;
    }

    protected abstract BackupProfile createBackupProfile();

    public abstract String getClientVersion();

    public abstract PersistConfig getServerConfig();

    /**
     * A null from createBackupProfile is not cached, so the factory runs again on the next call;
     * getPersistConfig behaves the same way.
     */
    public synchronized BackupProfile getBackupProfile() {
        if (backupProfile == null) {
            backupProfile = createBackupProfile();
        }
        return backupProfile;
    }

    public synchronized PersistConfig getPersistConfig() {
        if (persistConfig == null) {
            persistConfig = getServerConfig();
        }
        return persistConfig;
    }

    /** Throws when the config names another package or no servers. */
    public void checkConfig(Context context) {
        if (!context.getPackageName().equals(packageName) || getPersistConfig() == null) {
            throw new InitException("Neptune config does not match the app " + context.getPackageName());
        }
    }

    public boolean isCurrentProcess() {
        String process = ProcessUtils.getProcessName();
        // A null name counts as the app's own process, so work is not skipped when the name cannot
        // be read.
        return process == null || process.equals(packageName);
    }

    public String getSecret() {
        return packageName;
    }

    public String getDefaultTag() {
        return packageName;
    }

    public String getPackageFilter() {
        return getClientVersion();
    }

    /** When true requests are not sent. */
    public boolean shouldSkipInit() {
        return false;
    }

    public Downloader getDownloader() {
        return null;
    }

    public boolean isBackupEnabled() {
        return backupEnabled;
    }

    public void setBackupEnabled(boolean backupEnabled) {
        this.backupEnabled = backupEnabled;
    }

    public void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }
}
