/*
 * Store for a file path, flagged not read-only, loaded and registered like any other store.
 */
package org.b.identity.store;

import android.content.Context;

public class FilePropertyStore extends BasePropertyStore {
    public FilePropertyStore(Context context, String filePath) {
        super(context, filePath, null, false);
    }
}
