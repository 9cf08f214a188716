/*
 * Static entry point for preferences that live behind a PrefsService, which is fetched through
 * CoreServiceManager under the name "_shared_pref". init registers serviceCallback, which answers
 * that name with one lazily built PrefsClient per process; getService wraps whatever binder comes
 * back with PrefsClient.asInterface. Writes go through getWritablePrefs, and they report false, or
 * do nothing, when no service is found or a RemoteException occurs. Typed reads fall back to
 * FallbackPrefs, which reads the same files directly, when the service is missing or throws
 * RemoteException or SecurityException. As a last resort they return the caller's default. getAll
 * uses LocalPrefs in local mode and otherwise decodes a Bundle from a CursorWindow.
 */
package org.bridevo.prefs;

import android.content.Context;
import android.database.CursorWindow;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bridevo.coreservice.CoreServiceManager;

public final class RemotePrefs {
    /**
     * Volatile, so the double-checked locking in getPrefsClient publishes a fully built client to
     * other threads.
     */
    private static volatile PrefsClient prefsClient;
    private static FallbackPrefs fallbackPrefs;

    /**
     * Answers only the name "_shared_pref" and returns null for any other name.
     */
    private static final CoreServiceManager.BinderProvider serviceCallback = new CoreServiceManager.BinderProvider() {
        @Override
        public IBinder getBinder(Context context, String name) {
            if ("_shared_pref".equals(name)) {
                return RemotePrefs.getPrefsClient(context);
            }
            return null;
        }
    };

    /**
     * Built once under the class lock. It uses the application context when available, so the
     * client does not hold an Activity, and falls back to the given context only when
     * getApplicationContext returns null.
     */
    private static final PrefsClient getPrefsClient(Context context) {
        if (prefsClient == null) {
            synchronized (RemotePrefs.class) {
                if (prefsClient == null) {
                    Context application = context.getApplicationContext();
                    if (application == null) {
                        application = context;
                    }
                    prefsClient = new PrefsClient(application);
                }
            }
        }
        return prefsClient;
    }

    /**
     * Only registers serviceCallback; the context argument is not used.
     */
    public static void init(Context context) {
        CoreServiceManager.registerProvider(serviceCallback);
    }

    /**
     * A missing service or a RemoteException leaves the file unchanged and gives the caller no
     * signal. putBundle and removeKey behave the same way.
     */
    public static void clearPrefs(Context context, String prefName) {
        try {
            PrefsService service = getService(context);
            if (service != null) {
                service.clearPrefs(prefName);
            }
        } catch (RemoteException e) {

        }
    }

    public static void putBundle(Context context, String prefName, Bundle bundle) {
        try {
            PrefsService service = getService(context);
            if (service != null) {
                service.putBundle(prefName, bundle);
            }
        } catch (RemoteException e) {

        }
    }

    public static void removeKey(Context context, String prefName, String key) {
        try {
            PrefsService service = getService(context);
            if (service != null) {
                service.removeKey(prefName, key);
            }
        } catch (RemoteException e) {

        }
    }

    /**
     * The deprecated put methods forward to their *2 forms and discard the boolean, so a failed
     * write cannot be seen through them.
     */
    @Deprecated
    public static void putInt(final Context context, String prefName, String key, int val) {
        putInt2(context, prefName, key, val);
    }

    @Deprecated
    public static void putString(final Context context, String prefName, String key, String val) {
        putString2(context, prefName, key, val);
    }

    @Deprecated
    public static void putStringList(final Context context, String prefName, String key, List<String> val) {
        putStringList2(context, prefName, key, val);
    }

    @Deprecated
    public static void putBoolean(final Context context, String prefName, String key, boolean val) {
        putBoolean2(context, prefName, key, val);
    }

    public static Map<String, ?> getAll(final Context context, final String prefName) {

        // Local mode skips the service and reads the file inside this process through LocalPrefs.
        if (PrefsClient.isLocalMode) {
            return LocalPrefs.getAll(context, prefName);
        }

        CursorWindow window = null;

        PrefsService prefsService = getService(context);
        // Unlike the typed getters, this has no FallbackPrefs path: without a service the result
        // is null, not an empty map.
        if (prefsService == null) {
            return null;
        }

        try {
            window = prefsService.getCursorWindow(prefName);
            if (window != null) {
                // Row 0, column 0 of the window holds the whole preference file as one blob.
                byte[] bytes = window.getBlob(0, 0);
                if (bytes != null) {
                    // The blob holds a marshalled Bundle with all entries
                    Parcel parcel = Parcel.obtain();
                    parcel.unmarshall(bytes, 0, bytes.length);
                    parcel.setDataPosition(0);
                    // Any exception other than RemoteException while decoding escapes the method;
                    // the finally block still closes the window.
                    Bundle bundle = Bundle.CREATOR.createFromParcel(parcel);
                    parcel.recycle();
                    // Keys and values are copied as they come out of the Bundle, so an empty
                    // Bundle gives an empty map rather than null.
                    Map<String, Object> map = new HashMap<>();
                    Set<String> keys = bundle.keySet();
                    if (keys != null) {
                        for (String key : keys){
                            Object value = bundle.get(key);
                            map.put(key, value);
                        }
                        return map;
                    }
                }
            }
        } catch (RemoteException e) {
        } finally {
            // Closes the window on every path, whether decoding succeeded or not.
            if (window != null) {
                window.close();
            }
        }
        return null;
    }

    @Deprecated
    public static void putLong(final Context context, String prefName, String key, long val) {
        putLong2(context, prefName, key, val);
    }

    /**
     * Returns false both when the key is absent and when there is no service or a RemoteException
     * occurs, so callers cannot tell these cases apart.
     */
    public static boolean contains(Context context, String prefName, String key){
        try {
            PrefsService service = getService(context);
            if(service != null){
                return service.contains(prefName, key);
            }
        } catch (RemoteException e) {
        }
        return false;
    }

    /**
     * Returns true as soon as the call reaches a service, without any result from the service
     * itself. False means no service was found or a RemoteException occurred. The other *2 writers
     * follow the same rule.
     */
    public static boolean putInt2(final Context context, String prefName, String key, int val) {
        try {
            PrefsService service = getWritablePrefs(context);
            if (service != null) {
                service.putInt(prefName, key, val);
                return true;
            }
        } catch (RemoteException e) {

        }

        return false;
    }

    public static boolean putString2(final Context context, String prefName, String key, String val) {
        try {
            PrefsService service = getWritablePrefs(context);
            if (service != null) {
                service.putString(prefName, key, val);
                return true;
            }
        } catch (RemoteException e) {
        }
        return false;
    }

    public static boolean putStringList2(final Context context, String prefName, String key, List<String> val) {
        try {
            PrefsService service = getWritablePrefs(context);
            if (service != null) {
                service.putStringList(prefName, key, val);
                return true;
            }
        } catch (RemoteException e) {
        }
        return false;
    }

    public static boolean putBoolean2(final Context context, String prefName, String key, boolean val) {
        try {
            PrefsService service = getWritablePrefs(context);
            if (service != null) {
                service.putBoolean(prefName, key, val);
                return true;
            }
        } catch (RemoteException e) {
        }
        return false;
    }

    /**
     * Example: getInt(ctx, "f", "k", 5) with no service reads "k" from file "f" through
     * FallbackPrefs, which gives 5 if the key is absent. If the service throws RemoteException or
     * SecurityException, the same fallback read runs, and any failure there also yields 5. Other
     * exception types on the first path are not caught.
     */
    public static int getInt(final Context context, String prefName, String key, int def) {
        try {
            PrefsService service = getService(context);
            if (service == null) {
                service = getFallbackPrefs(context);
            }
            return service.getInt(prefName, key, def);
        } catch (RemoteException | SecurityException e) {
            PrefsService fb = getFallbackPrefs(context);
            if (fb != null) {
                try {
                    return fb.getInt(prefName, key, def);
                } catch (Exception ignored) {
                }
            }
            return def;
        }
    }

    public static long getLong(final Context context, String prefName, String key, long def) {
        try {
            PrefsService service = getService(context);
            if (service == null) {
                service = getFallbackPrefs(context);
            }
            return service.getLong(prefName, key, def);
        } catch (RemoteException | SecurityException e) {
            PrefsService fb = getFallbackPrefs(context);
            if (fb != null) {
                try {
                    return fb.getLong(prefName, key, def);
                } catch (Exception ignored) {
                }
            }
            return def;
        }
    }

    /**
     * ChannelManager reads its channel, tags and IDs through these getters, so with the service
     * down it still sees values already on disk.
     */
    public static String getString(final Context context, String prefName, String key, String def) {
        try {
            PrefsService service = getService(context);
            if (service == null) {
                service = getFallbackPrefs(context);
            }
            return service.getString(prefName, key, def);
        } catch (RemoteException | SecurityException e) {
            PrefsService fb = getFallbackPrefs(context);
            if (fb != null) {
                try {
                    return fb.getString(prefName, key, def);
                } catch (Exception ignored) {
                }
            }
            return def;
        }
    }

    /**
     * Returns null for a missing key, an empty set, or any failure. ChannelManager.saveTags treats
     * null and empty alike.
     */
    public static List<String> getStringList(final Context context, String prefName, String key) {
        try {
            PrefsService service = getService(context);
            if (null == service) {
                service = new FallbackPrefs(context);
            }
            return service.getStringList(prefName, key);
        } catch (RemoteException | SecurityException e) {
            PrefsService fb = getFallbackPrefs(context);
            if (fb != null) {
                try {
                    return fb.getStringList(prefName, key);
                } catch (Exception ignored) {
                }
            }

        }
        return null;
    }


    public static boolean putLong2(final Context context, String prefName, String key, long val) {
        try {
            PrefsService service = getWritablePrefs(context);
            if (service != null) {
                service.putLong(prefName, key, val);
                return true;
            }
        } catch (RemoteException e) {
        }
        return false;
    }

    /**
     * Uses the same order as getInt: the service, then FallbackPrefs, then def.
     */
    public static boolean getBoolean(final Context context, String prefName, String key, boolean def) {
        try {
            PrefsService service = getService(context);
            if (service == null) {
                service = getFallbackPrefs(context);
            }
            return service.getBoolean(prefName, key, def);
        } catch (RemoteException | SecurityException e) {
            PrefsService fb = getFallbackPrefs(context);
            if (fb != null) {
                try {
                    return fb.getBoolean(prefName, key, def);
                } catch (Exception ignored) {
                }
            }

            return def;
        }
    }

    /**
     * Lazy cache with no lock; two threads may each build one, and either serves the same files.
     * It holds the application context when there is one, so no Activity is kept alive.
     */
    private static FallbackPrefs getFallbackPrefs(Context context) {
        if (fallbackPrefs == null) {
            Context application = context.getApplicationContext();
            fallbackPrefs = new FallbackPrefs(application != null ? application : context);
        }
        return fallbackPrefs;
    }

    /**
     * Asks CoreServiceManager twice before giving up, so a lookup that returns null once gets a
     * second attempt. It never falls back to FallbackPrefs, whose write methods would throw
     * UnsupportedOperationException.
     */
    private static PrefsService getWritablePrefs(Context context) {
        PrefsService service = getService(context);

        if (null == service) {
            service = getService(context);
        }

        return service;
    }

    /**
     * Creates a new BinderConverter on each call; its asInterface passes the binder to
     * PrefsClient.asInterface. The IInterface that CoreServiceManager returns is cast to
     * PrefsService, so any other type there would throw ClassCastException.
     */
    private static PrefsService getService(Context context) {
        return (PrefsService) CoreServiceManager.getService(context, "_shared_pref",
                new CoreServiceManager.BinderConverter() {
                    public PrefsService toPrefsService(IBinder remote) {
                        return PrefsClient.asInterface(remote);
                    }

                    @Override
                    public IInterface asInterface(IBinder remote) {
                        return toPrefsService(remote);
                    }
                });
    }
}
