/*
 * Draws one textured quad whose alpha pulses. A one-thread scheduled executor ticks every 100 ms,
 * moving a phase angle on by 10 degrees and setting alpha from its cosine, so one pulse takes 36
 * ticks, or 3.6 seconds. The ticker starts and stops through the animation hooks overridden from
 * the base layer. destroy shuts the executor down for good.
 */
package com.lanvavik.livewallpaper.scene;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 闪烁层
 */

public final class TwinklingLayer extends BaseLayer {
    public static final Companion companion = new Companion();
    private static final boolean DEBUG = false;
    private final ScheduledExecutorService executor;
    private final Runnable tickTask;
    /**
     * Holds the current periodic tick; stopping cancels it but leaves the reference in place.
     */
    private ScheduledFuture<?> animationTask;
    /**
     * Stays 0 until the first tick; phase is in degrees and stays within 0 to 360 after each tick.
     */
    private float alpha;
    private float phase;

    public TwinklingLayer(int textureId, float bitmapAspectRatio) {
        this.executor = Executors.newScheduledThreadPool(1);
        // 每次推进 10 度相位，透明度随相位的余弦变化
        this.tickTask = new Runnable() {
            @Override
            public final void run() {
                TwinklingLayer.setPhase(TwinklingLayer.this, TwinklingLayer.getPhase(TwinklingLayer.this) + 10.0F);
                TwinklingLayer.setPhase(TwinklingLayer.this, TwinklingLayer.getPhase(TwinklingLayer.this) % 360.0F);
                float cosine = (float) Math.cos(Math.toRadians(TwinklingLayer.getPhase
                        (TwinklingLayer.this)));
                if (TwinklingLayer.DEBUG) {
                    Log.d("TwinklingLayer", "run() cosine== " + cosine);
                }

                // Example: phase 350 becomes 360, wraps to 0, cos is 1 and alpha becomes 0.5. At
                // 180, cos is -1 and alpha is -0.1, passed on unclamped; at 90 or 270, alpha is
                // 0.2.
                TwinklingLayer.setAlpha(TwinklingLayer.this, 0.3F * cosine + 0.2F);
            }
        };
        setTextureId(textureId);
        setBitmapAspectRatio(bitmapAspectRatio);
        if (DEBUG) {
            Log.d("TwinklingLayer", " TwinklingLayer() textureId = [" + textureId + "], bitmapAspectRatio = [" + bitmapAspectRatio + "]");
        }

        init();
    }

    public static final float getPhase(TwinklingLayer layer) {
        return layer.phase;
    }

    public static final void setPhase(TwinklingLayer layer, float phase) {
        layer.phase = phase;
    }

    public static final void setAlpha(TwinklingLayer layer, float alpha) {
        layer.alpha = alpha;
    }

    public static final boolean isDebug() {
        return DEBUG;
    }

    private final void startTicker() {
        this.stopTicker();
        // Stopping first keeps repeated starts from stacking two periodic tasks. The shutdown
        // check is needed because scheduling on a shut-down executor throws
        // RejectedExecutionException. The zero delay runs the first tick at once.
        if (!this.executor.isShutdown()) {
            this.animationTask = this.executor.scheduleAtFixedRate(this.tickTask, 0L, 100, TimeUnit
                    .MILLISECONDS);
        }

    }

    private final void stopTicker() {
        if (this.animationTask != null) {
            this.animationTask.cancel(true);
        }

    }

    @Override
    public void draw() {
        super.draw();
        GLES20.glUniformMatrix4fv(this.getMvpHandle(), 1, false, this.getMvpMatrix(), 0);
        GLES20.glUniform1f(this.getAlphaHandle(), this.alpha);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.getTextureId());
        // The vertex array holds x, y and z per vertex, so for example 12 floats give the 4
        // vertices of the strip.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, this.getVertices().length / 3);
        // uAlpha belongs to the shared program and keeps its value, so it is set back to 1 so that
        // layers drawn afterwards without setting it are not dimmed.
        GLES20.glUniform1f(this.getAlphaHandle(), 1.0F);
    }

    @Override
    public void onSurfaceChanged(float ratio) {
        super.onSurfaceChanged(ratio);
        // The camera sits at z = 1, looking at the origin with y up. The MVP is projection times
        // view, with no model matrix.
        Matrix.setLookAtM(this.getViewMatrix(), 0, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F);
        Matrix.multiplyMM(this.getMvpMatrix(), 0, this.getProjectionMatrix(), 0, this.getViewMatrix(), 0);
    }

    @Override
    protected void startElementAnimation() {
        super.startElementAnimation();
        if (DEBUG) {
            Log.d("TwinklingLayer", "startElementAnimation() ");
        }

        this.startTicker();
    }

    @Override
    protected void stopElementAnimation() {
        super.stopElementAnimation();
        if (DEBUG) {
            Log.d("TwinklingLayer", "stopElementAnimation() ");
        }

        this.stopTicker();
    }

    @Override
    public void destroy()  {
        super.destroy();
        if (DEBUG) {
            Log.d("TwinklingLayer", "destroy() ");
        }

        // After shutdown, the periodic tick stops and startTicker no longer schedules anything, so
        // the layer cannot be restarted.
        if (!this.executor.isShutdown()) {
            this.executor.shutdown();
        }

    }

    public static final class Companion {
        private Companion() {
        }
    }
}
