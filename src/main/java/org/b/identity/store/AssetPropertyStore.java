/*
 * Read-only property store loaded from the named resource with the default Properties encoding,
 * since no charset is given.
 */
package org.b.identity.store;

import android.content.Context;

public class AssetPropertyStore extends BasePropertyStore {
    public AssetPropertyStore(Context context, String assetFile) {
        super(context, assetFile, null, true);
    }
}
