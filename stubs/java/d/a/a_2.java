/*
 * Stand-in for the app store's install-referrer client. There is no store on this machine, so a
 * connection always ends with response code 1 (service unavailable) and no details are given.
 */
package d.a;

import android.content.Context;
import android.os.RemoteException;

public class a_2 {
    private boolean connected;

    public static Builder a(Context context) {
        return new Builder();
    }

    /** Starts the connection; the listener is told the result at once. */
    public void a(c_2 listener) {
        connected = false;
        listener.a(1);
    }

    public d_2 b() throws RemoteException {
        if (!connected) {
            throw new RemoteException("install referrer service not connected");
        }
        return null;
    }

    public void a() {
        connected = false;
    }

    public static class Builder {
        public a_2 a() {
            return new a_2();
        }
    }
}
