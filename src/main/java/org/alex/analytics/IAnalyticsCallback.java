/*
 * Defines the callback binder type that an app hands to the service. Its Stub registers itself
 * under DESCRIPTOR, so a same-process lookup returns the object itself.
 */
package org.alex.analytics;

import android.os.Binder;
import android.os.IBinder;

/** Binder interface of the callbacks an app registers with the analytics service. */
public interface IAnalyticsCallback extends Star {
    String DESCRIPTOR = "org.alex.analytics.IAnalyticsCallback";

    abstract class Stub extends Binder implements IAnalyticsCallback {
        public Stub() {
            // Registering under DESCRIPTOR is what lets queryLocalInterface in asInterface find
            // this object.
            attachInterface(this, DESCRIPTOR);
        }

        public static IAnalyticsCallback asInterface(IBinder binder) {
            // This returns only an in-process object; no proxy is built, so a binder from another
            // process yields null.
            return binder == null ? null : (IAnalyticsCallback) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
