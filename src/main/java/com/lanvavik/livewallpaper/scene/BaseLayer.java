/*
 * Holds the geometry, matrices and screen bounds of one textured quad, and runs its lifecycle.
 * init turns the aspect ratio into a quad of half-width ratio and height 2, stored in direct float
 * buffers. draw points the shared program's position and texture attributes at those buffers.
 * update rebuilds the projection for a screen ratio and sets the bounds. Visibility changes map to
 * start and stop, and destroy to stop then onDestroy; each of these calls hooks that are empty
 * here.
 */
package com.lanvavik.livewallpaper.scene;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.lanvavik.livewallpaper.config.ShaderLocations;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * One textured quad sharing the common program. Subclasses set the texture and aspect ratio, call
 * init, then upload their MVP and draw after super.draw().
 */
public abstract class BaseLayer {
    private int textureId;
    private float bitmapAspectRatio;
    private float[] vertices;
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private float boundsX;
    private float boundsY;
    /**
     * The getters return these arrays themselves, so callers write the matrices in place rather
     * than into copies.
     */
    private final float[] mvpMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    private final float[] projectionMatrix = new float[16];
    private final float[] modelMatrix = new float[16];

    /**
     * Builds the quad only; no GL call, since flakes and stars are made off the GL thread.
     */
    protected void init() {
        float a = bitmapAspectRatio;
        // Corners run top-left, bottom-left, top-right, bottom-right, each as x, y, z; with aspect
        // 1.5, x runs from -1.5 to 1.5 and y from -1 to 1.
        vertices = new float[]{-a, 1f, 0f, -a, -1f, 0f, a, 1f, 0f, a, -1f, 0f};
        vertexBuffer = toBuffer(vertices);
        // The texture coordinates follow the same corner order, with v 0 at the top corners, which
        // matches the first bitmap row.
        texCoordBuffer = toBuffer(new float[]{0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f});
    }

    private static FloatBuffer toBuffer(float[] data) {
        // Uses a direct buffer in native byte order at 4 bytes per float, as glVertexAttribPointer
        // needs for client-side arrays. The position is reset to 0 so GL reads from the first
        // value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(data).position(0);
        return buffer;
    }

    public void draw() {
        ShaderLocations locations = ShaderLocations.companion.getInstance();
        // The stride of 12 bytes is three floats per vertex; the texture coordinates below use 8
        // bytes for two floats.
        GLES20.glVertexAttribPointer(locations.getPositionHandle(), 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
        GLES20.glVertexAttribPointer(locations.getTexCoordHandle(), 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
    }

    /**
     * @param ratio screen width/height; the view spans ±d·ratio by ±d at camera distance d
     */
    public void update(float ratio) {
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -1f, 1f, 1f, 50f);
        // Half the view at the snowflake camera distance 15, plus the quad's half size.
        boundsX = 15f * ratio + 1f;
        // For a portrait screen with ratio 0.5, boundsX is 8.5 and boundsY is 16.
        boundsY = 15f + 1f;
    }

    public void onSurfaceChanged(float ratio) {
        update(ratio);
    }

    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            start();
        } else {
            stop();
        }
    }

    public void start() {
        startElementAnimation();
    }

    public void stop() {
        stopElementAnimation();
    }

    protected void startElementAnimation() {
    }

    protected void stopElementAnimation() {
    }

    public void destroy() {
        // stop runs first, so the element animation has ended before the subclass tears down in
        // onDestroy.
        stop();
        onDestroy();
    }

    public void onDestroy() {
    }

    public int getMvpHandle() {
        return ShaderLocations.companion.getInstance().getMvpMatrixHandle();
    }

    public int getAlphaHandle() {
        return ShaderLocations.companion.getInstance().getAlphaHandle();
    }

    public int getTextureId() {
        return textureId;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public void setBitmapAspectRatio(float bitmapAspectRatio) {
        this.bitmapAspectRatio = bitmapAspectRatio;
    }

    public float[] getVertices() {
        return vertices;
    }

    public float[] getMvpMatrix() {
        return mvpMatrix;
    }

    public float[] getViewMatrix() {
        return viewMatrix;
    }

    public float[] getProjectionMatrix() {
        return projectionMatrix;
    }

    public float[] getModelMatrix() {
        return modelMatrix;
    }

    public float getBoundsX() {
        return boundsX;
    }

    public void setBoundsX(float boundsX) {
        this.boundsX = boundsX;
    }

    public float getBoundsY() {
        return boundsY;
    }

    public void setBoundsY(float boundsY) {
        this.boundsY = boundsY;
    }
}
