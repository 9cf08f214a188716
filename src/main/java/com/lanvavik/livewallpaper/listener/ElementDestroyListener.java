package com.lanvavik.livewallpaper.listener;

import com.lanvavik.livewallpaper.scene.BaseLayer;

/**
 * Told when a flake or star has left its bounds and should be destroyed and dropped.
 */
public interface ElementDestroyListener {
    void onElementDestroy(BaseLayer target);
}
