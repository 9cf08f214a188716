/*
 * Resolves a service name to a binder in a fixed order: a cached binder that is still alive, then
 * each registered provider in registration order, then each factory in registration order. All
 * three collections are static concurrent structures shared by the whole process, so registration
 * and lookup may run on any thread. A newly found binder replaces the cached one. A dead cached
 * binder is passed over and replaced on the next successful lookup.
 */
package org.bridevo.coreservice;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Named binder services of the app. Providers are asked first, then binder factories; the first
 * binder found for a name is kept and handed to the caller's converter.
 */
public final class CoreServiceManager {
    public interface BinderProvider {
        IBinder getBinder(Context context, String name);
    }

    public interface BinderFactory {
        IBinder createBinder(Context context, String name);
    }

    public interface BinderConverter {
        IInterface asInterface(IBinder binder);
    }

    private static final List<BinderProvider> providers = new CopyOnWriteArrayList<>();
    private static final List<BinderFactory> factories = new CopyOnWriteArrayList<>();
    private static final Map<String, IBinder> binders = new ConcurrentHashMap<>();

    public static void registerProvider(BinderProvider provider) {
        // Duplicates by equals are skipped, so registering the same object again leaves the order
        // unchanged.
        if (!providers.contains(provider)) {
            providers.add(provider);
        }
    }

    public static void registerBinderFactory(BinderFactory factory) {
        if (!factories.contains(factory)) {
            factories.add(factory);
        }
    }

    /** The binder for name, or null when no provider or factory serves it. */
    public static IBinder getBinder(Context context, String name) {
        IBinder binder = binders.get(name);
        if (binder != null && binder.isBinderAlive()) {
            return binder;
        }
        // Reset so that a dead cached binder is not returned when no provider or factory serves
        // the name.
        binder = null;
        for (BinderProvider provider : providers) {
            binder = provider.getBinder(context, name);
            if (binder != null) {
                break;
            }
        }
        if (binder == null) {
            for (BinderFactory factory : factories) {
                binder = factory.createBinder(context, name);
                if (binder != null) {
                    break;
                }
            }
        }
        if (binder != null) {
            binders.put(name, binder);
        }
        return binder;
    }

    public static IInterface getService(Context context, String name, BinderConverter converter) {
        IBinder binder = getBinder(context, name);
        return binder == null ? null : converter.asInterface(binder);
    }
}
