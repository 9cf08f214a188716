/*
 * Creates one GL texture per drawable id and fills the caller's arrays, all indexed like textures:
 * ids gets the names from glGenTextures, and ratios gets each bitmap's width divided by its
 * height. ids and ratios must be at least as long as textures, and a GL context must be current.
 */
package com.lanvavik.livewallpaper.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * Uploads drawables as GL textures on the GL thread and reports each one's width/height.
 */
public final class TextureLoader {
    public static final TextureLoader companion = new TextureLoader();

    private TextureLoader() {
    }

    public void loadTextures(Context context, int[] ids, float[] ratios, int[] textures) {
        GLES20.glGenTextures(textures.length, ids, 0);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inScaled false the bitmap keeps its stored pixel size, so neither the ratio nor the
        // texture depends on screen density.
        options.inScaled = false;
        for (int i = 0; i < textures.length; i++) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), textures[i], options);
            // A 1080×1920 bitmap gives 1080/1920 = 0.5625.
            ratios[i] = bitmap.getWidth() / (float) bitmap.getHeight();
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[i]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            // texImage2D has already copied the pixels into GL, so the bitmap is released at once.
            bitmap.recycle();
        }
    }
}
