/*
 * Draws the wallpaper on the rendering thread as four stacked layers: background, twinkling, snow
 * and an interaction layer that follows the finger. onSurfaceCreated sets up blending, builds the
 * shared shader program, publishes its handles through ShaderLocations and creates the layers from
 * textures loaded in a fixed order. onSurfaceChanged then sets the viewport and gives each layer
 * the aspect ratio. onDrawFrame paints the layers back to front, but only after setVisible(true).
 * Touch calls convert screen pixels into guide coordinates for the interaction layer.
 */
package com.lanvavik.livewallpaper.core;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.lanvavik.livewallpaper.config.ShaderLocations;
import com.lanvavik.livewallpaper.util.ShaderLoader;
import com.lanvavik.livewallpaper.util.TextureConfig;
import com.lanvavik.livewallpaper.util.TextureLoader;
import com.lanvavik.livewallpaper.scene.Background;
import com.lanvavik.livewallpaper.scene.InteractionManager;
import com.lanvavik.livewallpaper.scene.SnowLayerManager;
import com.lanvavik.livewallpaper.scene.TwinklingLayer;
import com.lanvavik.livewallpaper.snowfall_f7d5c15f.R;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Description 渲染器，负责管理所有层的绘制与动画
 */

public final class CoreRenderer implements GLSurfaceView.Renderer {
    public static final Companion companion = new Companion();
    private static final boolean DEBUG = false;
    private final Context context;
    private SnowLayerManager snowLayer;
    private InteractionManager rippleLayer;
    private Background background;
    private TwinklingLayer twinklingLayer;
    /**
     * Kept here because onDrawFrame enables and disables these two attribute arrays every frame;
     * the other handles go only to ShaderLocations.
     */
    private int positionHandle;
    private int texCoordHandle;
    /**
     * Both stay 0 until onSurfaceChanged; after that, viewHeight is at least 1 because a zero
     * height is clamped.
     */
    private int viewHeight;
    private int viewWidth;

    public CoreRenderer(Context mContext) {
        context = mContext;
    }

    /**
     * Needs the GL context to be current on this thread, so it runs from onSurfaceCreated. The
     * program is made current once here, and onDrawFrame never switches it.
     */
    private final void initPrograms() {
        ShaderLoader loader = ShaderLoader.companion;
        Resources resources = context.getResources();
        //加载着色器
        int program = loader.loadProgram(resources, R.string.common_vertex_shader, R.string.common_fragment_shader);
        positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        int mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTexcoord");
        int textureHandle = GLES20.glGetUniformLocation(program, "uTexture");
        int alphaHandle = GLES20.glGetUniformLocation(program, "uAlpha");
        GLES20.glUseProgram(program);
        ShaderLocations locations = ShaderLocations.companion.getInstance();
        locations.setMvpMatrixHandle(mvpMatrixHandle);
        locations.setPositionHandle(positionHandle);
        locations.setTexCoordHandle(texCoordHandle);
        locations.setTextureHandle(textureHandle);
        locations.setAlphaHandle(alphaHandle);
    }

    /**
     * 手指按下屏幕的时候调用
     */
    public final void onTouchDown() {
        if (rippleLayer != null) {
            rippleLayer.registerSchedule();
        }
    }

    /**
     * 触碰点跟随
     *
     * @param x 触点坐标x
     * @param y 触点坐标y
     */
    public final void onTouchMove(float x, float y) {
        /**
         * 坐上角是 0，0
         */
        float guideWidth = rippleLayer != null ? rippleLayer.getGuideWidth() : 0.0F;
        // Maps screen x to a range centered on zero scaled by guideWidth: x = 0 gives +0.5 *
        // guideWidth, x = viewWidth gives -0.5 * guideWidth, so the sign is flipped relative to the
        // screen.
        float guideX = (0.5F * guideWidth - x * guideWidth / viewWidth);
        // Example for x: guideWidth 2, viewWidth 1080 and x 270 give 1 - 270 * 2 / 1080 = 0.5.
        // Without an interaction layer, both guide sizes are 0 and the results go nowhere.
        float guideHeight = rippleLayer != null ? rippleLayer.getGuideHeight() : 0.0F;
        // Maps y the other way: y = 0 gives -0.5 * guideHeight and y = viewHeight gives +0.5 *
        // guideHeight. Before onSurfaceChanged the view size is 0 and this divides by zero, giving
        // NaN or infinity.
        float guideY = (y * guideHeight / viewHeight - 0.5F * guideHeight);
        // Example for y: guideHeight 3, viewHeight 1920 and y 480 give 480 * 3 / 1920 - 1.5 =
        // -0.75, so touches in the upper half give a negative guide y.
        if (rippleLayer != null) {
            rippleLayer.setGuidePosition(guideX, guideY);
        }

    }

    /**
     * 手指抬起释放屏幕的时候调用
     */
    public final void onTouchUp() {
        if (rippleLayer != null) {
            rippleLayer.unregisterSchedule();
        }

    }

    /**
     * Starts false, so onDrawFrame draws nothing until the view reports the surface as visible.
     */
    private boolean visible;

    /**
     * Layers that do not exist yet miss this call. onSurfaceCreated passes the stored value on to
     * the twinkling layer only, and the interaction layer never receives visibility.
     */
    public final void setVisible(boolean visible) {
        this.visible = visible;
        if (DEBUG) {
            Log.d("CoreRenderer", " onVisibilityChanged() visible = [" + visible + "]");
        }
        if (background != null) {
            background.onVisibilityChanged(visible);
        }
        if (twinklingLayer != null) {
            twinklingLayer.onVisibilityChanged(visible);
        }
        if (snowLayer != null) {
            snowLayer.setScheduling(visible);
        }

    }

    /**
     * The layer fields are not cleared, so a later onSurfaceCreated builds new layers in their
     * place.
     */
    public final void release() {
        if (DEBUG) {
            Log.d("CoreRenderer", " onDestroy() mBackground==null? " + (background == null));
        }

        if (background != null) {
            background.destroy();
        }

        if (twinklingLayer != null) {
            twinklingLayer.destroy();
        }

        if (snowLayer != null) {
            snowLayer.destroy();
        }

        if (rippleLayer != null) {
            rippleLayer.release();
        }

        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    public void onDrawFrame(GL10 gl) {

        // Returns before glClear, so nothing is cleared or drawn while hidden.
        if (!visible) {
            return;
        }

        if (DEBUG) {
            Log.d("CoreRenderer", " onDrawFrame() ");
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        //注意打开，glDisableVertexAttribArray(postionHandle)  glDisableVertexAttribArray(texCoordHandle)在下面关闭了
        GLES20.glEnableVertexAttribArray(this.texCoordHandle);
        GLES20.glEnableVertexAttribArray(this.positionHandle);
        //背景，混色模式
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        if (background != null) {
            background.draw();
        }
        // From here on, the source is weighted by its own alpha and the existing color by the
        // destination alpha, so where the destination alpha is 1 the layer's color is added on
        // top. These glBlendFunc calls also replace the separate alpha blending set in
        // onSurfaceCreated.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_DST_ALPHA);
        // Twinkling, snow and then the interaction layer are drawn in this order, each over what
        // came before.
        if (twinklingLayer != null) {
            twinklingLayer.draw();
        }
        if (snowLayer != null) {
            snowLayer.drawFrame();
        }
        if (rippleLayer != null) {
            rippleLayer.drawSelf();
        }
        //打开的在上面
        GLES20.glDisableVertexAttribArray(this.positionHandle);
        GLES20.glDisableVertexAttribArray(this.texCoordHandle);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)  {
        // Clamping keeps the aspect ratio below, and the y mapping in onTouchMove, from dividing
        // by zero. Width is not clamped, and a width of 0 gives a ratio of 0; for example, 1080 by
        // 1920 gives 0.5625.
        if (height == 0) {
            height = 1;
        }
        if (DEBUG) {
            Log.d("CoreRenderer", " onSurfaceChanged() width== " + width + " height== " + height);
        }
        viewWidth = width;
        viewHeight = height;
        GLES20.glViewport(0, 0, width, height);
        float aspectRatio = (float) width / height;
        if (background != null) {
            background.onSurfaceChanged(aspectRatio);
        }

        if (twinklingLayer != null) {
            twinklingLayer.onSurfaceChanged(aspectRatio);
        }

        if (snowLayer != null) {
            snowLayer.onSurfaceChanged(aspectRatio);
        }

        if (rippleLayer != null) {
            // The interaction layer keeps the aspect ratio, which onTouchMove then uses to scale the
            // horizontal guide range.
            rippleLayer.setAspectRatio(aspectRatio);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)  {
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Color uses ordinary alpha blending while the alpha channel is summed.
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
        initPrograms();
        if (DEBUG) {
            Log.d("CoreRenderer", " onSurfaceCreated() \u5f00\u59cb\u52a0\u8f7d\u7eb9\u7406");
        }
        // Both arrays are sized from TextureConfig and filled by index. Entries 0 to 3 feed the
        // background, twinkling, snow and interaction layers, so the config needs at least four
        // textures or the indexing below throws ArrayIndexOutOfBoundsException.
        int[] textureIdArr = new int[TextureConfig.companion.getTextures().length];
        float[] ratioArr = new float[TextureConfig.companion.getTextures().length];
        TextureLoader.companion.loadTextures(context, textureIdArr, ratioArr, TextureConfig.companion.getTextures());
        // The new layers get their aspect ratio only from onSurfaceChanged, which GLSurfaceView
        // calls after this method.
        background = new Background(textureIdArr[0], ratioArr[0]);
        twinklingLayer = new TwinklingLayer(textureIdArr[1], ratioArr[1]);
        snowLayer = new SnowLayerManager(textureIdArr[2], ratioArr[2]);
        rippleLayer = new InteractionManager(textureIdArr[3], ratioArr[3]);
        // setVisible may have run before this layer existed, so the stored flag is passed on here.
        twinklingLayer.onVisibilityChanged(visible);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
