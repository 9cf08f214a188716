/*
 * The first of six snow layers, with the smallest flakes, 0.4, and the fastest speed pair,
 * 0.4–0.6. Its angle pair is 60/40, and everything else is inherited.
 */
package com.lanvavik.livewallpaper.scene;

public final class FirstSnowLayer extends BaseSnowLayerManager {
    public FirstSnowLayer(int textureID, float bitmapAspectRatio) {
        super(textureID, bitmapAspectRatio);
    }

    @Override
    protected float getSnowSize() {
        return 0.4f;
    }

    @Override
    protected float[] getSpeedRange() {
        return new float[]{0.4f, 0.6f};
    }

    @Override
    protected int[] getAngleRange() {
        return new int[]{60, 40};
    }
}
