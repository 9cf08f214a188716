/*
 * The second layer has flake size 0.55, speed pair 0.3–0.4 and angle pair 70/50. Drawing and
 * motion come unchanged from BaseSnowLayerManager.
 */
package com.lanvavik.livewallpaper.scene;

public final class SecondSnowLayer extends BaseSnowLayerManager {
    public SecondSnowLayer(int textureID, float bitmapAspectRatio) {
        super(textureID, bitmapAspectRatio);
    }

    @Override
    protected float getSnowSize() {
        return 0.55f;
    }

    @Override
    protected float[] getSpeedRange() {
        return new float[]{0.3f, 0.4f};
    }

    @Override
    protected int[] getAngleRange() {
        return new int[]{70, 50};
    }
}
