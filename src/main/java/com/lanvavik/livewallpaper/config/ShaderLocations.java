/*
 * Keeps the locations of the shared GL program in one instance for the whole process, reached
 * through companion.getInstance(). The fields are plain ints with no synchronization, so they are
 * written and read from GL code on the rendering thread. Each getter returns 0 until its setter
 * has run.
 */
package com.lanvavik.livewallpaper.config;

/**
 * Handles of the one program all layers share, set by CoreRenderer and read by the layers.
 */
public final class ShaderLocations {
    public static final Companion companion = new Companion();
    /**
     * Created when the class loads; the private constructor keeps this the only instance.
     */
    private static final ShaderLocations instance = new ShaderLocations();
    private int mvpMatrixHandle;
    private int positionHandle;
    private int texCoordHandle;
    private int textureHandle;
    private int alphaHandle;

    private ShaderLocations() {
    }

    public int getMvpMatrixHandle() {
        return mvpMatrixHandle;
    }

    public void setMvpMatrixHandle(int mvpMatrixHandle) {
        this.mvpMatrixHandle = mvpMatrixHandle;
    }

    public int getPositionHandle() {
        return positionHandle;
    }

    public void setPositionHandle(int positionHandle) {
        this.positionHandle = positionHandle;
    }

    public int getTexCoordHandle() {
        return texCoordHandle;
    }

    public void setTexCoordHandle(int texCoordHandle) {
        this.texCoordHandle = texCoordHandle;
    }

    public void setTextureHandle(int textureHandle) {
        this.textureHandle = textureHandle;
    }

    public int getAlphaHandle() {
        return alphaHandle;
    }

    public void setAlphaHandle(int alphaHandle) {
        this.alphaHandle = alphaHandle;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Returns the same object on every call, so a value set through one caller is seen by
         * every layer.
         */
        public ShaderLocations getInstance() {
            return instance;
        }
    }
}
