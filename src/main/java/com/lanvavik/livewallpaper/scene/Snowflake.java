/*
 * A single snow sprite whose position is held as a camera offset. update(ratio) rescales the
 * bounds and projection by the flake's scale, and places the flake once. move() shifts the offset
 * and reports the flake to its destroy listener once it leaves the bounds. draw() rebuilds the
 * view from the offset every frame. update divides by scale, so setScale must come before the
 * first update.
 */
package com.lanvavik.livewallpaper.scene;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.lanvavik.livewallpaper.listener.ElementDestroyListener;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class Snowflake extends BaseLayer {
    private static final boolean debug = false;

    public static final Companion companion = new Companion(null);


    /**
     * offsetX and offsetY are the camera's eye and target x/y, not the sprite's own. Moving the
     * camera by +d shifts the drawn sprite by −d on screen.
     */
    private float offsetX;
    private float offsetY;
    private boolean needsSpawn = true;
    private boolean spawnAnywhere;
    private boolean movingRight;
    private ElementDestroyListener destroyListener;
    private float scale;

    public Snowflake(int textureId, float bitmapAspectRatio) {
        setTextureId(textureId);
        setBitmapAspectRatio(bitmapAspectRatio);
        if (debug) {
            Log.d("SnowSnow", " Snow() textureId = [" + textureId + "], bitmapAspectRatio = [" + bitmapAspectRatio + "]");
        }
        init();
    }

    private final boolean isOutOfBounds() {
        // The comparison is strict, so a flake that respawn places exactly on an edge is not
        // reported straight away.
        return Math.abs(this.offsetX) > getBoundsX() || Math.abs(this.offsetY) > getBoundsY();
    }

    private void respawn() {
        if (spawnAnywhere) {
            // Maps a random value in [0, 1) to [−boundsX, boundsX). For example, boundsX 1.5 and
            // random 0.25 give 0.75 − 1.5 = −0.75.
            this.offsetX = (float) ((getBoundsX() * Math.random()) * 2.0d - getBoundsX());
            this.offsetY = (float) ((getBoundsY() * Math.random()) * 2.0d - getBoundsY());
            return;
        }
        // Half the time the flake starts on the top edge at a random x, and otherwise on a side
        // edge at a random y. offsetY = −boundsY draws the sprite at the top, because the view
        // negates the offset.
        switch ((int) (Math.random() * 2)) {
            case 0:
                this.offsetX = (float) ((getBoundsX() * Math.random()) * 2.0d - getBoundsX());
                this.offsetY = -getBoundsY();
                return;
            case 1:
                // The flake starts on the side its offsetX moves away from. With movingRight set,
                // offsetX grows from −boundsX, so the flake crosses the full width.
                this.offsetX = this.movingRight ? -getBoundsX() : getBoundsX();
                this.offsetY = (float) ((getBoundsY() * Math.random()) * 2.0d - getBoundsY());
                return;
            default:
        }
    }

    @Override
    public void draw() {
        super.draw();
        if (debug) {
            Log.d("SnowSnow", " drawSelf() ");
        }
        // The camera is at z = 15, directly above the offset, with +Y up.
        Matrix.setLookAtM(getViewMatrix(), 0,
                this.offsetX, this.offsetY, 15.0f,
                this.offsetX, this.offsetY, 0.0f,
                0.0f, 1.0f, 0.0f);
        Matrix.multiplyMM(getMvpMatrix(), 0, getProjectionMatrix(), 0, getViewMatrix(), 0);
        // Pass the projection and view transformation to the shader
        GLES20.glUniformMatrix4fv(getMvpHandle(), 1, false, getMvpMatrix(), 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, getTextureId());
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, getVertices().length / 3);
    }

    @Override
    public void update(float ratio) {
        super.update(ratio);
        // Dividing the bounds by scale keeps them in unscaled world units. With a bound of 1.0 and
        // a scale of 0.5, the projection halves everything, so the flake must reach 2.0 before it
        // leaves the screen.
        setBoundsY(getBoundsY() / scale);
        setBoundsX(getBoundsX() / scale);
        Matrix.scaleM(getProjectionMatrix(), 0, scale, scale, 1.0f);
        // The flake is placed on the first update only. Later updates, such as surface changes,
        // keep its position and only recompute the bounds.
        if (needsSpawn) {
            respawn();
            needsSpawn = false;
        }
    }


    public final void move(float deltaX, float deltaY) {
        // With movingRight set the x offset grows by deltaX, and otherwise it shrinks by deltaX.
        // deltaY is always added.
        offsetX = movingRight ? offsetX + deltaX : offsetX - deltaX;
        this.offsetY += deltaY;
        if (isOutOfBounds()) {
            // If no listener is set, an out-of-bounds flake is never reported. The check runs on
            // every move, so the listener is called again on each later move while the flake stays
            // out.
            if (destroyListener != null) {
                destroyListener.onElementDestroy(this);
            }
        }
    }


    public final void setDestroyListener(ElementDestroyListener deletingListener) {
        destroyListener = deletingListener;
    }

    public final void setSpawnAnywhere(boolean spawnAnywhere) {
        this.spawnAnywhere = spawnAnywhere;
    }

    public final void setMovingRight(boolean movingRight) {
        this.movingRight = movingRight;
    }

    public final void setScale(float newScale) {
        scale = newScale;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker is) {
            this();
        }
    }
}
