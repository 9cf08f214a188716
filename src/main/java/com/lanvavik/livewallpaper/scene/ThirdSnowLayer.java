/*
 * A middle snow layer with size 0.7, speed pair 0.2–0.3 and angle pair 80/60. Like the sixth
 * layer, it overrides element destruction only to add a debug log.
 */
package com.lanvavik.livewallpaper.scene;

import android.util.Log;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ThirdSnowLayer extends BaseSnowLayerManager {
    private static final boolean debug = false;

    public static final Companion companion = new Companion(null);

    public ThirdSnowLayer(int textureID, float bitmapAspectRatio) {
        super(textureID, bitmapAspectRatio);
    }

    @Override
    protected float getSnowSize() {
        return 0.7f;
    }

    @Override
    protected float[] getSpeedRange() {
        return new float[]{0.2f, 0.3f};
    }

    @Override
    protected int[] getAngleRange() {
        return new int[]{80, 60};
    }

    @Override
    public void onElementDestroy(BaseLayer element) {
        // The superclass call does the real work. The log reads getElements() afterwards, so it
        // shows the state after the base class has handled this element.
        super.onElementDestroy(element);
        if (debug) {
            Log.d("ThirdSnowLayerManager", "onElementDestroy() 剩余数量： " + getElements().size());
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker is) {
            this();
        }
    }
}
