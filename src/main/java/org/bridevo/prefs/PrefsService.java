/*
 * Declares the remote preference calls, each addressed by file name, plus a nested change callback
 * and a Stub base class that servers extend. Stub attaches itself under DESCRIPTOR. asInterface
 * returns whatever queryLocalInterface gives, which is the Stub itself for a binder in the
 * caller's own process and null otherwise.
 */
package org.bridevo.prefs;

import android.database.CursorWindow;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;

/** Binder interface of the "_shared_pref" service: named preference files read and written. */
public interface PrefsService extends IInterface {
    /**
     * attachInterface and queryLocalInterface both key on this string, so it must be the same on
     * both sides.
     */
    String DESCRIPTOR = "org.bridevo.prefs.PrefsService";

    /** Told when a watched value changes. */
    interface BaseTarget extends IInterface {
        /**
         * PrefsClient calls this with a null key after the whole file has been cleared.
         */
        void onChanged(String prefName, String key) throws RemoteException;
    }

    void clearPrefs(String prefName) throws RemoteException;

    void putBundle(String prefName, Bundle bundle) throws RemoteException;

    void removeKey(String prefName, String key) throws RemoteException;

    /** Cell (0, 0) holds a marshalled Bundle with every entry of the file. */
    CursorWindow getCursorWindow(String prefName) throws RemoteException;

    boolean contains(String prefName, String key) throws RemoteException;

    void putInt(String prefName, String key, int val) throws RemoteException;

    void putLong(String prefName, String key, long val) throws RemoteException;

    void putFloat(String prefName, String key, float val) throws RemoteException;

    void putBoolean(String prefName, String key, boolean val) throws RemoteException;

    void putString(String prefName, String key, String val) throws RemoteException;

    /**
     * The server stores the values as a set, so order and duplicates are not kept.
     */
    void putStringList(String prefName, String key, List<String> val) throws RemoteException;

    /**
     * Keys of the map are cast to String when watchers are notified.
     */
    void putAll(String prefName, Map map) throws RemoteException;

    int getInt(String prefName, String key, int def) throws RemoteException;

    long getLong(String prefName, String key, long def) throws RemoteException;

    float getFloat(String prefName, String key, float def) throws RemoteException;

    boolean getBoolean(String prefName, String key, boolean def) throws RemoteException;

    String getString(String prefName, String key, String def) throws RemoteException;

    List<String> getStringList(String prefName, String key) throws RemoteException;

    void watchKey(String prefName, String key, BaseTarget target) throws RemoteException;

    /**
     * Removes only entries that watchKey added for the same key and the same target object.
     */
    void unwatchKey(String prefName, String key, BaseTarget target) throws RemoteException;

    void watchAll(String prefName, BaseTarget target) throws RemoteException;

    void unwatchAll(String prefName, BaseTarget target) throws RemoteException;

    abstract class Stub extends Binder implements PrefsService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static PrefsService asInterface(IBinder binder) {
            return binder == null ? null : (PrefsService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
