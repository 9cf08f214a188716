/*
 * The largest and slowest snow layer: size 1.2, speed pair 0.15–0.2 and the widest angle pair,
 * 90/60. It also hooks element destruction to log, when debug is on, how many elements remain.
 */
package com.lanvavik.livewallpaper.scene;

import android.util.Log;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SixthSnowLayer extends BaseSnowLayerManager {

    private static final boolean debug = false;

    public static final Companion companion = new Companion(null);

    public SixthSnowLayer(int textureID, float bitmapAspectRatio) {
        super(textureID, bitmapAspectRatio);
    }

    @Override
    protected float getSnowSize() {
        return 1.2f;
    }

    @Override
    protected float[] getSpeedRange() {
        return new float[]{0.15f, 0.2f};
    }

    @Override
    protected int[] getAngleRange() {
        return new int[]{90, 60};
    }

    @Override
    public void onElementDestroy(BaseLayer element) {
        // The base handling runs first, so the logged size is the count as it stands after that
        // handling finishes.
        super.onElementDestroy(element);
        if (debug) {
            Log.d("SixthSnowLayerManager", "onElementDestroy() 剩余数量： " + getElements().size());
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
