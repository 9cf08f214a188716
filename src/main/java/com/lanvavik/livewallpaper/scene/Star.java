/*
 * An animated star sprite that shrinks as it travels. start() schedules a 20 ms tick on the star's
 * own single-thread executor. Each tick advances phase and position along angle and recomputes
 * scale. draw() builds a scale model matrix, a camera over (x, y) and the combined MVP. Once phase
 * passes 5 the destroy listener is told. stop() pauses the tick, and setPosition and setAngle
 * supply the path the tick follows.
 */
package com.lanvavik.livewallpaper.scene;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.lanvavik.livewallpaper.listener.ElementDestroyListener;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class Star extends BaseLayer {
    private static final boolean debug = false;

    public static final Companion companion = new Companion(null);

    private ElementDestroyListener destroyListener;
    private float x;
    private float y;
    private float angle;
    private float scale;
    private float phase;
    private final float fallSpeed;

    public Star(int textureId, float bitmapAspectRatio) {
        setTextureId(textureId);
        setBitmapAspectRatio(bitmapAspectRatio);
        // The speed per tick lies in [0.08, 0.13) and stays fixed for the star's whole life.
        fallSpeed = (float) (0.08f + 0.05f * Math.random());
        if (debug) {
            Log.d("InteractionElement", " InteractionElement() mStarFallingSpeed== " + fallSpeed);
        }
        init();
    }

    /**
     * Phase grows by fallSpeed every 20 ms, so the star lasts about 5 / fallSpeed ticks. That is
     * 63 ticks (about 1.26 s) at 0.08 and 39 ticks (about 0.78 s) at 0.13.
     */
    private final boolean isOutOfView() {
        return phase > 5f;
    }

    /**
     * One thread per star; it is shut down in onDestroy, so a star cannot be restarted after that.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    private ScheduledFuture<?> animationTask;

    private void scheduleAnimation() {
        cancelAnimation();
        if (!executor.isShutdown()) {
            animationTask = executor.scheduleAtFixedRate(animationRunnable, 0, 20, TimeUnit.MILLISECONDS);
        }
    }

    private final Runnable animationRunnable = new Runnable() {
        @Override
        public final void run() {
            phase += fallSpeed;
            // angle is in degrees. Moving the camera by −fallSpeed·(cos, sin) shifts the drawn
            // star by +fallSpeed along the angle, so angle 0 makes it drift toward +x.
            x -= fallSpeed * Math.cos(Math.toRadians(angle));
            y -= fallSpeed * Math.sin(Math.toRadians(angle));
            //越界后释放资源：
            if (isOutOfView()) {
                // Once phase exceeds 5, the listener is called on every tick, not just once, until
                // the task is cancelled or the executor stops.
                if (destroyListener != null) {
                    destroyListener.onElementDestroy(Star.this);
                }
            }
            // Scale falls linearly from 1 at phase 0 to 0 at phase 5; for example, phase 2.5 gives
            // 0.5.
            scale = 1 - 0.2f * phase;
        }
    };

    private void cancelAnimation() {
        if (animationTask != null) {
            animationTask.cancel(true);
        }
    }

    @Override
    public void draw() {
        super.draw();
        // The model matrix is rebuilt from identity each frame, so the scale never compounds
        // across frames.
        Matrix.setIdentityM(getModelMatrix(), 0);
        Matrix.scaleM(getModelMatrix(), 0, scale, scale, 1);
        // Camera above (x, y), looking down the z axis
        Matrix.setLookAtM(getViewMatrix(), 0,
                x, y, 24,
                x, y, 0,
                0, 1f, 0);
        // The result is projection × view × model, so the model scale is applied first.
        Matrix.multiplyMM(getMvpMatrix(), 0, getViewMatrix(), 0, getModelMatrix(), 0);
        Matrix.multiplyMM(getMvpMatrix(), 0, getProjectionMatrix(), 0, getMvpMatrix(), 0);
        //Pass the projection and view transformation to the shader
        GLES20.glUniformMatrix4fv(getMvpHandle(), 1, false, getMvpMatrix(), 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, getTextureId());
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, getVertices().length / 3);
    }

    public final void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public final void setDestroyListener(ElementDestroyListener elementDestroyListener) {
        this.destroyListener = elementDestroyListener;
    }

    public final void setAngle(float angle) {
        this.angle = angle;
    }

    @Override
    public void start() {
        super.start();
        if (debug) {
            Log.d("InteractionElement", " startElementAnimation() ");
        }
        // scheduleAnimation cancels any earlier task first, so repeated start calls leave only one
        // tick running. Phase and position are kept, so a restart continues where stop left off.
        scheduleAnimation();
    }

    @Override
    public void stop() {
        super.stop();
        if (debug) {
            Log.d("InteractionElement", " stopElementAnimation() ");
        }
        cancelAnimation();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (debug) {
            Log.d("InteractionElement", " destroy() ");
        }
        if (!executor.isShutdown()) {
            // By default ScheduledThreadPoolExecutor drops pending periodic tasks on shutdown, so
            // the tick ends here even without a stop() call.
            executor.shutdown();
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
