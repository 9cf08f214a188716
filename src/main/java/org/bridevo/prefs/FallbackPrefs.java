/*
 * Serves preference reads straight from the app's SharedPreferences files, in the same
 * PrefsService shape that RemotePrefs otherwise gets from the service, so its callers need no
 * separate code path. The five typed getters and getStringList open the named file with
 * MODE_MULTI_PROCESS, which makes Android check the file for changes by other processes each time
 * it is opened. Every write, remove, clear, contains, watch and cursor-window method throws
 * UnsupportedOperationException, so only reads can be routed here.
 */
package org.bridevo.prefs;

import android.content.Context;
import android.database.CursorWindow;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Read-only access to the preferences when the remote service is not available
class FallbackPrefs extends PrefsService.Stub {
    /**
     * Kept for the object's lifetime. RemotePrefs.getFallbackPrefs passes the application context
     * when there is one.
     */
    private Context context;

    FallbackPrefs(Context context) {
        this.context = context;
    }

    @Override
    public float getFloat(String prefName, String key, float def) {
        return context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS).getFloat(key, def);
    }

    @Override
    public void clearPrefs(String prefName) {
        // Throws instead of silently ignoring the call. RemotePrefs routes only its typed reads to
        // this class; its writes go through getWritablePrefs.
        throw new UnsupportedOperationException("this method do not support");
    }

    @Override
    public int getInt(String prefName, String key, int def) {
        return context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS).getInt(key, def);
    }

    @Override
    public long getLong(String prefName, String key, long def) {
        return context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS).getLong(key, def);
    }

    @Override
    public CursorWindow getCursorWindow(String prefName) {
        // RemotePrefs.getAll asks only the service for the cursor window and returns null without
        // it, so it never reaches this method.
        throw new UnsupportedOperationException("this method do not support");
    }

    @Override
    public String getString(String prefName, String key, String def) {
        return context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS).getString(key, def);
    }

    @Override
    public List<String> getStringList(String prefName, String key) {
        // Values are stored as a string set, so the list has no duplicates and follows the set's
        // iteration order. A missing key and an empty set both give null, never an empty list.
        Set<String> values = context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS).getStringSet(key, null);
        if (values != null && !values.isEmpty()) {
            List<String> strings = new ArrayList<>();
            strings.addAll(values);
            return strings;
        }
        return null;
    }

    @Override
    public void putBundle(String prefName, Bundle bundle) {
        throw new UnsupportedOperationException("this method do not support");
    }

    @Override
    public boolean contains(String prefName, String key) {
        // RemotePrefs.contains asks only the service and returns false when there is none, so
        // contains has no fallback lookup.
        throw new UnsupportedOperationException("this method do not support");
    }

    @Override
    public void removeKey(String prefName, String key) {
        throw new UnsupportedOperationException("this method do not support");
    }

    @Override
    public void putFloat(String prefName, String key, float val) {
        throw new UnsupportedOperationException("this method do not support");
    }

    @Override
    public void putInt(String prefName, String key, int val) {
        throw new UnsupportedOperationException("this method do not support");
    }

    @Override
    public void putLong(String prefName, String key, long val) {
        throw new UnsupportedOperationException("this method do not support");
    }

    @Override
    public void putString(String prefName, String key, String val) {
        throw new UnsupportedOperationException("this method do not support");
    }

    @Override
    public void putStringList(String prefName, String key, List<String> val) {
        throw new UnsupportedOperationException("this method do not support");
    }

    @Override
    public void watchKey(String prefName, String key, BaseTarget target) {
        throw new UnsupportedOperationException("this method do not support");
    }

    @Override
    public void unwatchKey(String prefName, String key, BaseTarget target) {
        throw new UnsupportedOperationException("this method do not support");

    }

    @Override
    public void putAll(String prefName, Map map) {
        throw new UnsupportedOperationException("this method do not support");

    }

    @Override
    public void putBoolean(String prefName, String key, boolean val) {
        throw new UnsupportedOperationException("this method do not support");
    }

    @Override
    public void watchAll(String prefName, BaseTarget target) {
        throw new UnsupportedOperationException("this method do not support");
    }

    @Override
    public void unwatchAll(String prefName, BaseTarget target) {
        throw new UnsupportedOperationException("this method do not support");
    }

    @Override
    public boolean getBoolean(String prefName, String key, boolean def) {
        // Like the other getters, returns def when the key is absent. A value stored under a
        // different type makes SharedPreferences throw ClassCastException.
        return context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS).getBoolean(key, def);
    }
}
