/*
 * The fourth layer has flake size 0.85 and speed pair 0.2–0.3. Its angle pair, 50/40, has the
 * smallest span of the six; everything else is inherited.
 */
package com.lanvavik.livewallpaper.scene;

public final class FourthSnowLayer extends BaseSnowLayerManager {
    public FourthSnowLayer(int textureID, float bitmapAspectRatio) {
        super(textureID, bitmapAspectRatio);
    }

    @Override
    protected float getSnowSize() {
        return 0.85f;
    }

    @Override
    protected float[] getSpeedRange() {
        return new float[]{0.2f, 0.3f};
    }

    @Override
    protected int[] getAngleRange() {
        return new int[]{50, 40};
    }
}
