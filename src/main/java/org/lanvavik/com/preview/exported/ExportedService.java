/*
 * Binds callers to a stub whose single remote call opens ApplyWallpaperActivity, letting another
 * process start the wallpaper chooser.
 */
package org.lanvavik.com.preview.exported;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.livewallpaper.remote.aidl.IApplyWallpaper;

public class ExportedService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new ApplyWallpaperStub();
    }


    final class ApplyWallpaperStub extends IApplyWallpaper.Stub {

        @Override
        public void applyWallpaper() {
            Intent intent = new Intent(ExportedService.this, ApplyWallpaperActivity.class);
            // A service has no task of its own, so starting an activity from it needs NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
}
