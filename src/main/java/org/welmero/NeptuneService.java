/*
 * Binder interface through which this app's processes report their name and add or remove module
 * tags. The stub registers itself under DESCRIPTOR.
 */
package org.welmero;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import java.util.List;

/** Binder interface of the library's "NeptuneImpl" service: the module tags of this app's processes. */
public interface NeptuneService extends IInterface {
    String DESCRIPTOR = "org.welmero.NeptuneService";

    void setProcess(String process);

    void refresh();

    void addTags(List<String> tags);

    void removeTags(List<String> tags);

    abstract class NeptuneServiceStub extends Binder implements NeptuneService {
        public NeptuneServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static NeptuneService asInterface(IBinder binder) {
            // Only a binder in this process yields an object; for a remote binder,
            // queryLocalInterface returns null.
            return binder == null ? null : (NeptuneService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
