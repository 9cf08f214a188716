/*
 * A snow layer with the second-largest flake size, 1.0, a speed pair of 0.15–0.25 and an angle
 * pair of 70/50. Every layer lists its larger angle first.
 */
package com.lanvavik.livewallpaper.scene;

public final class FifthSnowLayer extends BaseSnowLayerManager {
    public FifthSnowLayer(int textureID, float bitmapAspectRatio) {
        super(textureID, bitmapAspectRatio);
    }

    @Override
    protected float getSnowSize() {
        return 1.0f;
    }

    @Override
    protected float[] getSpeedRange() {
        return new float[]{0.15f, 0.25f};
    }

    @Override
    protected int[] getAngleRange() {
        return new int[]{70, 50};
    }
}
