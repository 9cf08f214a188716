/*
 * Defines the binder contract of the analytics service. It covers init by config class name, event
 * tracking and counting, callback registration, upload and debug switches, and integer-keyed
 * settings. EventLogger fetches the service and calls getUploadType before each trackEvent or
 * trackUrgentEvent, passing that value along.
 */
package org.alex.analytics;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Binder interface of the analytics service "xAlex". */
public interface IAnalyticsService extends IInterface {
    String DESCRIPTOR = "org.alex.analytics.IAnalyticsService";

    void init(String className) throws RemoteException;

    void sendInnerEvent(Bundle bundle) throws RemoteException;

    void onCustomEvent(String path) throws RemoteException;

    void countEvent(String eventName) throws RemoteException;

    void addCallback(IAnalyticsCallback callback) throws RemoteException;

    void removeCallback(IAnalyticsCallback callback) throws RemoteException;

    void setDebugEnabled(boolean enabled) throws RemoteException;

    void setUploadEnabled(boolean enabled) throws RemoteException;

    boolean canUpload() throws RemoteException;

    boolean isPersonalDataAllowed() throws RemoteException;

    /**
     * EventLogger uses this for builders marked realtime, with useHighDao false and persist true;
     * trackEvent below takes the same arguments for the other events.
     */
    void trackUrgentEvent(String moduleName, int eventId, Bundle extras, int flags, int uploadType, long time, boolean useHighDao, boolean persist) throws RemoteException;

    void trackEvent(String moduleName, int eventId, Bundle extras, int flags, int uploadType, long time, boolean useHighDao, boolean persist) throws RemoteException;

    int updateEventCount(int count, int pid) throws RemoteException;

    /**
     * EventLogger calls this once per logged event, so each event makes two remote calls.
     */
    int getUploadType() throws RemoteException;

    /**
     * The key is an SdkSetting ordinal, the same int that SettingsStore keys its map with.
     */
    void setSetting(int key, int value) throws RemoteException;

    boolean getBooleanSetting(int key) throws RemoteException;

    long getLongSetting(int key) throws RemoteException;

    abstract class Stub extends Binder implements IAnalyticsService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAnalyticsService asInterface(IBinder binder) {
            // As in the callback stub, only an in-process binder resolves; a remote one gives
            // null.
            return binder == null ? null : (IAnalyticsService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
