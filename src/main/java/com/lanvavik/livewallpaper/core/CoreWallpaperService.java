package com.lanvavik.livewallpaper.core;

import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * The live wallpaper: each engine hosts a CorePreview that renders into the engine's surface.
 */
public class CoreWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new CoreEngine();
    }

    final class CoreEngine extends Engine {
        private CorePreview preview;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Wallpaper engines get no touch events unless asked.
            setTouchEventsEnabled(true);
            // The view is never attached to a window; GLSurfaceView registers its surface
            // callbacks on this holder, so the GL thread draws into the wallpaper surface.
            preview = new CorePreview(CoreWallpaperService.this) {
                @Override
                public SurfaceHolder getHolder() {
                    return getSurfaceHolder();
                }
            };
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            preview.onVisibilityChanged(visible);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            preview.onTouchEvent(event);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            preview.onDestroy();
        }
    }
}
