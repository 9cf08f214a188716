/*
 * Binder plumbing for one call that takes no arguments and returns nothing. A service extends Stub
 * and implements applyWallpaper. A client passes the IBinder it received to asInterface, which
 * gives back the stub itself in the same process or a Proxy otherwise. The Proxy writes the
 * descriptor token and transacts. onTransact checks that token, runs applyWallpaper and writes the
 * no-exception marker, which the Proxy's readException reads.
 */
package com.livewallpaper.remote.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which other apps ask this app to apply its wallpaper; the Java form of
 * what the aidl tool would make of it.
 */
public interface IApplyWallpaper extends IInterface {
    void applyWallpaper() throws RemoteException;

    abstract class Stub extends Binder implements IApplyWallpaper {
        private static final String DESCRIPTOR = "com.livewallpaper.remote.aidl.IApplyWallpaper";
        static final int TRANSACTION_applyWallpaper = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface finds it in
            // the same process and no parcel is needed.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local stub when the binder lives in this process, else a proxy that calls across.
         */
        public static IApplyWallpaper asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IApplyWallpaper ? (IApplyWallpaper) local : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Other codes, such as the platform's interface and dump requests, go to Binder's
            // default handling.
            if (code != TRANSACTION_applyWallpaper) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the token differs, so a parcel written for another
            // interface is refused before applyWallpaper runs.
            data.enforceInterface(DESCRIPTOR);
            applyWallpaper();
            reply.writeNoException();
            return true;
        }

        private static final class Proxy implements IApplyWallpaper {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void applyWallpaper() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_applyWallpaper, data, reply, 0);
                    // Rethrows an exception the service wrote back; the finally block returns both
                    // parcels to the pool in that case too.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
