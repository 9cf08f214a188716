/*
 * Robolectric tests of the live wallpaper renderer, its snow, ripple and twinkle layers, the
 * preview view and the wallpaper service. The renderer's GL callbacks are called directly with
 * null GL objects and a 1080x1920 surface, and private state is read through ReflectionHelpers by
 * field name. Layers animate on their own executor threads, so await polls in real time and fails
 * the test on timeout. tearDown releases whatever renderer the renderer field holds.
 */
package com.lanvavik.livewallpaper.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.lanvavik.livewallpaper.core.CorePreview;
import com.lanvavik.livewallpaper.core.CoreRenderer;
import com.lanvavik.livewallpaper.core.CoreWallpaperService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WallpaperSceneTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CoreRenderer renderer;

    @After
    public void tearDown() {
        // The field is null when a test has ended the renderer another way, as the service test
        // does through onDestroy.
        if (renderer != null) {
            renderer.release();
        }
    }

    /**
     * Fails with the given description once the deadline passes; it only sleeps and does not run
     * the main looper.
     */
    private static void await(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /** Drives the renderer as the GL thread does for a 1080x1920 surface. */
    private CoreRenderer startRenderer(CoreRenderer r) {
        renderer = r;
        r.onSurfaceCreated(null, null);
        r.onSurfaceChanged(null, 1080, 1920);
        return r;
    }

    /**
     * Generic, so the type expected at the call site drives the cast; a wrong type fails where the
     * value is used.
     */
    private static <T> T field(Object target, String name) {
        return ReflectionHelpers.getField(target, name);
    }

    private static float f(Object target, String name) {
        return ReflectionHelpers.<Float>getField(target, name);
    }

    /**
     * Collects the ripple layer's splash stars within 2 units of (x, y), measured in guide
     * coordinates, not screen pixels.
     */
    private static List<Star> starsNear(CoreRenderer r, float x, float y) {
        List<Star> near = new ArrayList<>();
        for (Star star : ReflectionHelpers.<List<Star>>getField(field(r, "rippleLayer"), "splashList")) {
            if (Math.abs(f(star, "x") - x) < 2 && Math.abs(f(star, "y") - y) < 2) {
                near.add(star);
            }
        }
        return near;
    }

    @Test
    public void snowfallFillsTheViewMovesAndReplacesFlakes() throws Exception {
        renderer = new CoreRenderer(app);
        renderer.onSurfaceCreated(null, null);
        BaseSnowLayerManager layer = field(field(renderer, "snowLayer"), "firstLayer");
        List<Snowflake> flakes = layer.getElements();
        // 41 flakes exist after onSurfaceCreated, before any surface size is set.
        assertEquals(41, flakes.size());
        renderer.onSurfaceChanged(null, 1080, 1920);
        renderer.setVisible(true);
        renderer.onDrawFrame(null);
        int left = 0;
        int right = 0;
        for (Snowflake flake : flakes) {
            float[] mvp = flake.getMvpMatrix();
            if (mvp[15] == 0) {
                continue; // spawned after the frame
            }
            // Dividing the translation by w gives normalised device coordinates. Every drawn flake
            // must lie within ±1.2, and more than 5 must lie on each side beyond ±0.3, so the
            // flakes spread across the view.
            float ndcX = mvp[12] / mvp[15];
            assertTrue(Math.abs(ndcX) < 1.2f && Math.abs(mvp[13] / mvp[15]) < 1.2f);
            left += ndcX < -0.3f ? 1 : 0;
            right += ndcX > 0.3f ? 1 : 0;
        }
        assertTrue(left > 5 && right > 5);

        Snowflake first = flakes.get(0);
        float x = f(first, "offsetX");
        float y = f(first, "offsetY");
        // No further frames are drawn here, so the flake must be moved by the layer's own thread.
        await("flake moves", 2000, () -> f(first, "offsetX") != x && f(first, "offsetY") != y);

        Snowflake gone = flakes.get(1);
        // A move of 1000 units down takes the flake past its bounds, and it is already gone from
        // the list when move returns.
        gone.move(0f, 1000f);
        assertFalse(flakes.contains(gone));
        await("new flakes spawn", 3000, () -> flakes.size() > 41);

        renderer.setVisible(false);
        for (int i = 0; i < 30; i++) {
            layer.addSnowflake();
            // addSnowflake appends, so the last element is the new flake.
            Snowflake added = flakes.get(flakes.size() - 1);
            // New flakes enter on the top edge or on the side the wind blows from.
            assertTrue(f(added, "offsetY") == -added.getBoundsY() || Math.abs(f(added, "offsetX")) == added.getBoundsX());
        }
        assertEquals(61, flakes.size());
    }

    @Test
    public void windSetsDirectionAndSpeedFromTheLayerRanges() {
        FirstSnowLayer layer = new FirstSnowLayer(1, 1f);
        layer.onSurfaceChanged(0.5f);
        Snowflake flake = layer.getElements().get(0);
        // From the centre, so that no random start leaves the bounds in the two steps.
        ReflectionHelpers.setField(flake, "offsetX", 0f);
        ReflectionHelpers.setField(flake, "offsetY", 0f);
        // Speed range 0.4..0.6 and angle range 60..40: a force of 0.5 gives speed 0.5 at 50 degrees.
        double dx = 0.5 * Math.cos(Math.toRadians(50));
        double dy = 0.5 * Math.sin(Math.toRadians(50));
        // Positive force moves the flake right and negative force moves it left by the same
        // amount, while dy stays the same, so the sign of the wind changes only the horizontal
        // direction.
        for (float force : new float[]{0.5f, -0.5f}) {
            float x = f(flake, "offsetX");
            float y = f(flake, "offsetY");
            layer.onWindDirectionChanged(force);
            layer.advance();
            assertEquals(Math.signum(force) * dx, f(flake, "offsetX") - x, 1e-4);
            assertEquals(dy, f(flake, "offsetY") - y, 1e-4);
        }
        // Bounds are reset, not compounded, on every surface change: (15 * 0.5 + 1) / scale 0.4.
        layer.onSurfaceChanged(0.5f);
        // 15 * 0.5 + 1 = 8.5, and 8.5 / 0.4 = 21.25, even after the second onSurfaceChanged in
        // this test.
        assertEquals(21.25f, flake.getBoundsX(), 1e-4);
        assertEquals(40f, flake.getBoundsY(), 1e-4);
    }

    @Test
    public void touchSplashesShrinkingStarsAtTheFinger() throws Exception {
        CorePreview preview = new CorePreview(app);
        // Uses the preview's own renderer, so touch events handed to the preview reach it.
        CoreRenderer r = startRenderer(field(preview, "renderer"));
        // Screen (540, 1800) is guide (0, 21), far from the one-time guide arc (y -19..-5).
        preview.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 540, 1800, 0));
        // Holding the finger down spawns stars over time; at least 5 must gather near (0, 21)
        // before release.
        await("stars at the finger", 2000, () -> starsNear(r, 0, 21).size() >= 5);
        preview.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 540, 1800, 0));
        List<Star> stars = starsNear(r, 0, 21);
        Star star = stars.get(0);
        r.setVisible(true);
        r.onDrawFrame(null);
        float[] mvp = star.getMvpMatrix();
        // Screen x 540 is the centre, so NDC x is 0, and 1 - 2 * 1800 / 1920 = -0.875 gives NDC y;
        // each is checked within 0.2.
        assertEquals(0f, mvp[12] / mvp[15], 0.2f);
        assertEquals(-0.875f, mvp[13] / mvp[15], 0.2f);

        // Stars shrink on their own thread: phase rises above 0 while scale drops below 0.8.
        await("star shrinks", 2000, () -> f(star, "phase") > 0 && f(star, "scale") < 0.8f);
        List<Star> all = field(field(r, "rippleLayer"), "splashList");
        // Each finished star must leave splashList and shut down its own executor.
        for (Star s : stars) {
            await("star removed", 3000, () -> !all.contains(s));
            await("star thread ends", 2000, () -> ReflectionHelpers.<ExecutorService>getField(s, "executor").isTerminated());
        }
    }

    @Test
    public void twinkleCyclesWhileVisibleAndStopsWhenHidden() throws Exception {
        renderer = new CoreRenderer(app);
        // Visibility arrives before the GL thread builds the layers, as on a device.
        renderer.setVisible(true);
        startRenderer(renderer);
        TwinklingLayer layer = field(renderer, "twinklingLayer");
        // The phase advances on the layer's executor while visible; reaching 30 shows it runs even
        // though visibility was set before the layers existed.
        await("phase advances", 2000, () -> TwinklingLayer.getPhase(layer) >= 30);
        float phase = TwinklingLayer.getPhase(layer);
        // alpha follows 0.3 * cos(phase) + 0.2, so it ranges from -0.1 to 0.5; the 0.06 tolerance
        // allows for the phase moving between the two reads.
        assertEquals(0.3 * Math.cos(Math.toRadians(phase)) + 0.2, f(layer, "alpha"), 0.06);

        renderer.setVisible(false);
        // The 100 ms pause lets a step already under way finish; after it, the phase must stay
        // exactly the same for 300 ms.
        Thread.sleep(100);
        float stopped = TwinklingLayer.getPhase(layer);
        Thread.sleep(300);
        assertEquals(stopped, TwinklingLayer.getPhase(layer), 0f);
        renderer.setVisible(true);
        await("phase resumes", 2000, () -> TwinklingLayer.getPhase(layer) != stopped);
    }

    @Test
    public void wallpaperServiceHostsTheRendererAndEndsEveryThread() throws Exception {
        // onCreateEngine builds the engine, and onCreate attaches its preview to the engine's
        // surface holder.
        WallpaperService.Engine engine = Robolectric.setupService(CoreWallpaperService.class).onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        CorePreview preview = field(engine, "preview");
        assertSame(engine.getSurfaceHolder(), preview.getHolder());
        CoreRenderer r = startRenderer(field(preview, "renderer"));
        // Engine visibility changes go straight to the renderer's visible flag.
        engine.onVisibilityChanged(true);
        assertTrue(ReflectionHelpers.<Boolean>getField(r, "visible"));
        engine.onVisibilityChanged(false);
        assertFalse(ReflectionHelpers.<Boolean>getField(r, "visible"));

        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 540, 1800, 0));
        await("touch reaches the renderer", 2000, () -> !starsNear(r, 0, 21).isEmpty());
        // Gathers every executor the scene owns: each star's, the twinkle layer's, the snow
        // layer's and the ripple layer's splash and guide executors. The test then checks that
        // onDestroy ends all of them along with the GL thread.
        List<ExecutorService> executors = new ArrayList<>();
        for (Star star : starsNear(r, 0, 21)) {
            executors.add(field(star, "executor"));
        }
        Object snow = field(r, "snowLayer");
        Object ripple = field(r, "rippleLayer");
        executors.add(field(field(r, "twinklingLayer"), "executor"));
        executors.add(field(snow, "executors"));
        executors.add(field(ripple, "splashExecutor"));
        executors.add(field(ripple, "guideExecutor"));
        Thread glThread = field(preview, "mGLThread");
        assertNotNull(glThread);

        engine.onDestroy();
        renderer = null;
        await("GL thread ends", 2000, () -> !glThread.isAlive());
        for (ExecutorService executor : executors) {
            await("executor ends", 2000, executor::isTerminated);
        }
    }
}
