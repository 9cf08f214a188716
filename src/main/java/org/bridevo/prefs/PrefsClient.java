/*
 * Serves every PrefsService call by forwarding it to LocalPrefs with the Context given at
 * construction, then tells watchers about each key that a write touched. Watchers live in a
 * copy-on-write list of three-element arrays, so notification can iterate while other calls add or
 * remove entries. A write to one key reaches both that key's watchers and the file's watch-all
 * entries. Clearing the file notifies with a null key, which only watch-all entries match. Reads
 * never notify.
 */
package org.bridevo.prefs;

import android.content.Context;
import android.database.CursorWindow;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The "_shared_pref" service in the process that owns the preference files: it reads and writes
 * them through LocalPrefs and tells watchers of each change.
 */
class PrefsClient extends PrefsService.Stub {
    /** Set where the caller's own process keeps the files, so they are read directly. */
    static boolean isLocalMode;

    private final Context context;
    // Entries are {prefName, key or null for every key, target}.
    private final List<Object[]> watchers = new CopyOnWriteArrayList<>();

    PrefsClient(Context context) {
        this.context = context;
    }

    private void changed(String prefName, String key) {
        for (Object[] w : watchers) {
            if (w[0].equals(prefName) && (w[1] == null || w[1].equals(key))) {
                // A failing or dead target is skipped so the remaining watchers are still told and
                // the write itself does not fail.
                try {
                    ((BaseTarget) w[2]).onChanged(prefName, key);
                } catch (RemoteException | RuntimeException ignored) {
                }
            }
        }
    }

    @Override
    public void clearPrefs(String prefName) {
        LocalPrefs.clear(context, prefName);
        changed(prefName, null);
    }

    @Override
    public void putBundle(String prefName, Bundle bundle) {
        LocalPrefs.putBundle(context, prefName, bundle);
        // One notification per key in the bundle, sent only after LocalPrefs.putBundle has
        // returned.
        for (String key : bundle.keySet()) {
            changed(prefName, key);
        }
    }

    @Override
    public void removeKey(String prefName, String key) {
        LocalPrefs.remove(context, prefName, key);
        changed(prefName, key);
    }

    @Override
    public CursorWindow getCursorWindow(String prefName) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, ?> entry : LocalPrefs.getAll(context, prefName).entrySet()) {
            Object value = entry.getValue();
            // Set values are copied into an ArrayList, which is Serializable. Any other value is
            // cast and must already be Serializable, as strings and boxed numbers are, or a
            // ClassCastException follows.
            bundle.putSerializable(entry.getKey(), value instanceof Set ? new ArrayList<>((Set<?>) value)
                    : (java.io.Serializable) value);
        }
        // The Bundle is flattened to bytes so that the whole file crosses the binder as one blob
        // in a single CursorWindow cell. The parcel is recycled once its bytes have been taken
        // out.
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        CursorWindow window = new CursorWindow(prefName);
        // One column and one allocated row give exactly the single cell (0, 0) that readers
        // expect.
        window.setNumColumns(1);
        window.allocRow();
        window.putBlob(bytes, 0, 0);
        return window;
    }

    @Override
    public boolean contains(String prefName, String key) {
        return LocalPrefs.contains(context, prefName, key);
    }

    @Override
    public void putInt(String prefName, String key, int val) {
        LocalPrefs.putInt(context, prefName, key, val);
        changed(prefName, key);
    }

    @Override
    public void putLong(String prefName, String key, long val) {
        LocalPrefs.putLong(context, prefName, key, val);
        changed(prefName, key);
    }

    @Override
    public void putFloat(String prefName, String key, float val) {
        LocalPrefs.putFloat(context, prefName, key, val);
        changed(prefName, key);
    }

    @Override
    public void putBoolean(String prefName, String key, boolean val) {
        LocalPrefs.putBoolean(context, prefName, key, val);
        changed(prefName, key);
    }

    @Override
    public void putString(String prefName, String key, String val) {
        LocalPrefs.putString(context, prefName, key, val);
        changed(prefName, key);
    }

    /** Kept as a string set, as FallbackPrefs reads it. */
    @Override
    public void putStringList(String prefName, String key, List<String> val) {
        // A null list is passed on as a null set. Duplicate strings collapse, and the order is not
        // kept.
        LocalPrefs.putStringSet(context, prefName, key, val == null ? null : new HashSet<>(val));
        changed(prefName, key);
    }

    @Override
    public void putAll(String prefName, Map map) {
        LocalPrefs.putAll(context, prefName, map);
        for (Object key : map.keySet()) {
            changed(prefName, (String) key);
        }
    }

    @Override
    public int getInt(String prefName, String key, int def) {
        return LocalPrefs.getInt(context, prefName, key, def);
    }

    @Override
    public long getLong(String prefName, String key, long def) {
        return LocalPrefs.getLong(context, prefName, key, def);
    }

    @Override
    public float getFloat(String prefName, String key, float def) {
        return LocalPrefs.getFloat(context, prefName, key, def);
    }

    @Override
    public boolean getBoolean(String prefName, String key, boolean def) {
        return LocalPrefs.getBoolean(context, prefName, key, def);
    }

    @Override
    public String getString(String prefName, String key, String def) {
        return LocalPrefs.getString(context, prefName, key, def);
    }

    /** Null for a missing or empty list, as FallbackPrefs gives. */
    @Override
    public List<String> getStringList(String prefName, String key) {
        Set<String> values = LocalPrefs.getStringSet(context, prefName, key);
        return values == null || values.isEmpty() ? null : new ArrayList<>(values);
    }

    @Override
    public void watchKey(String prefName, String key, BaseTarget target) {
        // There is no duplicate check: watching the same key twice adds two entries and sends two
        // notifications per change.
        watchers.add(new Object[]{prefName, key, target});
    }

    @Override
    public void unwatchKey(String prefName, String key, BaseTarget target) {
        for (Object[] w : watchers) {
            // Targets match by identity, and only entries for that exact key are removed, so
            // watch-all entries stay. Removing while iterating works because the copy-on-write
            // iterator walks a snapshot.
            if (w[0].equals(prefName) && key.equals(w[1]) && w[2] == target) {
                watchers.remove(w);
            }
        }
    }

    @Override
    public void watchAll(String prefName, BaseTarget target) {
        watchers.add(new Object[]{prefName, null, target});
    }

    @Override
    public void unwatchAll(String prefName, BaseTarget target) {
        for (Object[] w : watchers) {
            // Only this target's watch-all entries are removed; its single-key entries remain.
            if (w[0].equals(prefName) && w[1] == null && w[2] == target) {
                watchers.remove(w);
            }
        }
    }
}
