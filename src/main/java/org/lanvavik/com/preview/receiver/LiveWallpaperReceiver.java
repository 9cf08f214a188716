/*
 * Receiver that accepts its broadcasts and does nothing with them, since onReceive is empty.
 */
package org.lanvavik.com.preview.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LiveWallpaperReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
