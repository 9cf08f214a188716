/*
 * Draws a textured background quad on top of the BaseLayer setup. The constructor stores the
 * texture and aspect ratio and then calls init(). update(ratio) runs the base update, then
 * rebuilds the camera and the combined matrix. draw() uploads that matrix and issues the draw
 * call. The view is fixed, so the matrix changes only when update runs.
 */
package com.lanvavik.livewallpaper.scene;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class Background extends BaseLayer {
    private static final boolean debug = false;

    public static final Companion companion = new Companion(null);

    /**
     * @param textureId        texture id
     * @param bitmapAspectRatio width/height
     */
    public Background(int textureId, float bitmapAspectRatio) {
        setTextureId(textureId);
        setBitmapAspectRatio(bitmapAspectRatio);
        if (debug) {
            Log.d("Background", " Background() textureId = [" + textureId + "], bitmapAspectRatio = [" + bitmapAspectRatio + "]");
        }
        init();
    }

    @Override
    public void draw() {
        super.draw();
        if (debug) {
            Log.d("Background", " drawSelf() ");
        }
        // Pass the projection and view transformation to the shader
        GLES20.glUniformMatrix4fv(getMvpHandle(), 1, false, getMvpMatrix(), 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, getTextureId());
        // The vertex count is the number of floats divided by three, one x/y/z triple per vertex.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, getVertices().length / 3);
    }


    @Override
    public void update(float ratio) {
        super.update(ratio);
        // The camera sits at z = 1 on the z axis, looking at the origin with +Y up. No model
        // matrix is applied, so the MVP is projection × view.
        Matrix.setLookAtM(getViewMatrix(), 0,
                0f, 0f, 1f,
                0f, 0f, 0f,
                0f, 1f, 0f);

        // Calculate the projection and view transformation
        Matrix.multiplyMM(getMvpMatrix(), 0, getProjectionMatrix(), 0, getViewMatrix(), 0);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker is) {
            this();
        }
    }
}
