package org.welmero.event;

import android.os.Bundle;

/** Where the library's own events go: the app hands them on to its analytics. */
public abstract class BackupProfile {
    public abstract void onEvent(int eventId, String name, Bundle bundle);

    public void logEvent(int eventId, String name, Bundle bundle) {
        onEvent(eventId, name, bundle);
    }
}
