/*
 * Opens the system wallpaper chooser on creation; when the chooser returns, it broadcasts the
 * result code and this package name, then finishes.
 */
package org.lanvavik.com.preview.exported;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.lanvavik.com.preview.util.WallpaperHelper;

public class ApplyWallpaperActivity extends Activity {
    private static final int REQUEST_APPLY_WALLPAPER = 1002;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the chooser's request code triggers the broadcast, but finish runs for every
        // result, so the activity never stays open.
        switch (requestCode) {
            case REQUEST_APPLY_WALLPAPER: {
                Intent intent = new Intent();
                intent.putExtra("resultCode", resultCode);
                intent.putExtra("packageName", getPackageName());
                intent.setAction("com.lanvavik.livewallpaper.broadcast.action");
                // Receivers listening for this action read resultCode and packageName from the
                // extras.
                getApplicationContext().sendBroadcast(intent);
                break;
            }
            default:
                break;
        }
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity still gets the open picker's result, so the picker is not opened again.
        if (savedInstanceState == null) {
            WallpaperHelper.openWallpaperChooser(this, REQUEST_APPLY_WALLPAPER);
        }
    }

}
