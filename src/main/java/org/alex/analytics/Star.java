package org.alex.analytics;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/** A callback that adds an app's own values to the bundle the service collects. */
public interface Star extends IInterface {
    void fillBundle(Bundle bundle) throws RemoteException;
}
