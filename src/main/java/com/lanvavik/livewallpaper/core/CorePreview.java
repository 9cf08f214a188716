/*
 * Sets up an OpenGL ES 2.0 surface whose CoreRenderer draws the wallpaper, and passes the view's
 * lifecycle, visibility and touch events to that renderer. A touch down first sends the finger
 * position and then starts the interaction. A move updates the position, and lifting the finger
 * ends the interaction. Window visibility and visibility reported by the owner both end in the
 * renderer's setVisible, which gates drawing.
 */
package com.lanvavik.livewallpaper.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

/**
 * Description GLSurfaceView，内部renderer（渲染器）负责渲染所有层的动画
 */

public class CorePreview extends GLSurfaceView {
    private static final boolean DEBUG = false;
    public static final Companion companion = new Companion();
    private CoreRenderer renderer;

    public CorePreview(Context context) {
        super(context);
        init(context);
    }

    /**
     * GLSurfaceView requires the client version to be set before setRenderer, which also starts
     * the rendering thread, so these two calls cannot swap.
     */
    private final void init(Context context) {
        //使用 OpenGL ES 2.0
        this.setEGLContextClientVersion(2);
        renderer = new CoreRenderer(context);
        this.setRenderer(renderer);
    }

    /**
     * Runs GLSurfaceView's own detach handling, then asks the renderer to free its layers; nothing
     * in this view calls it, so the owner must.
     */
    public final void onDestroy() {
        super.onDetachedFromWindow();
        if (DEBUG) {
            Log.d("CorePreview", " onDestroy() ");
        }
        if (renderer != null) {
            renderer.release();
        }
    }

    /**
     * Pauses the rendering thread.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (DEBUG) {
            Log.d("CorePreview", " onPause() ");
        }
    }

    /**
     * Resumes the rendering thread.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (DEBUG) {
            Log.d("CorePreview", " onResume() ");
        }
    }

    /**
     * 触摸事件
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Actions other than ACTION_DOWN, ACTION_MOVE and ACTION_UP are ignored but still consumed.
        Integer action = event != null ? event.getAction() : null;
        // The position reaches the renderer before onTouchDown, so the guide already sits under
        // the finger when the interaction is scheduled.
        if (action != null && action.intValue() == MotionEvent.ACTION_DOWN) {
            if (renderer != null) {
                renderer.onTouchMove(event.getX(), event.getY());
            }
            if (renderer != null) {
                renderer.onTouchDown();
            }
            if (DEBUG) {
                Log.d("CorePreview", " onTouchEvent() user touch screen X== " + event.getX() + " Y== " + event.getY());
            }
        } else if (action != null && action.intValue() == MotionEvent.ACTION_MOVE) {
            if (renderer != null) {
                renderer.onTouchMove(event.getX(), event.getY());
            }
        } else if (action != null && action.intValue() == MotionEvent.ACTION_UP) {
            if (renderer != null) {
                renderer.onTouchUp();
            }
            if (DEBUG) {
                Log.d("CorePreview", " onTouchEvent() user leave screen");
            }
        }

        // Returning true for ACTION_DOWN is what makes the view receive the later MOVE and UP
        // events of the same gesture.
        return true;
    }

    /**
     * Called when the visibility changes.
     *
     * @param visible <code>true</code> if visible, otherwise <code>false</code>.
     */
    public final void onVisibilityChanged(boolean visible) {
        if (DEBUG) {
            Log.d("CorePreview", " onVisibilityChanged() visible = [" + visible + "]");
        }
        // This is an overload that the owner calls, not the View callback, whose signature takes a
        // View and an int.
        if (renderer != null) {
            renderer.setVisible(visible);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (DEBUG) {
            Log.d("CorePreview", " onWindowVisibilityChanged() visible = [" + (
                    visibility == android.view.View.VISIBLE) + "]");
        }
        if (renderer != null) {
            // Only VISIBLE counts as visible; INVISIBLE and GONE both stop drawing.
            renderer.setVisible(visibility == android.view.View.VISIBLE);
        }
    }


    public static final class Companion {
        private Companion() {
        }
    }
}
