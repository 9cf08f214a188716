/*
 * Runs a six-layer snowfall. The constructor builds one layer of each depth on a shared texture.
 * Three repeating tasks on a three-thread pool then drive the layers: a wind sine wave every
 * second, one new flake per layer every 60 ms, and a movement step every 25 ms. The first surface
 * change starts the tasks, and setScheduling pauses or resumes them. destroy releases the layers
 * and shuts the pool down for good.
 */
package com.lanvavik.livewallpaper.scene;

import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * 雪花动效管理器
 */
public final class SnowLayerManager {

    private static final boolean debug = false;

    public static final Companion companion = new Companion(null);

    private ScheduledFuture<?> spawnFuture;
    private ScheduledFuture<?> moveFuture;
    private ScheduledFuture<?> windFuture;

    private float windAngle;

    /**
     * The tasks are scheduled on the first update only.
     */
    private boolean needsSchedule = true;

    /**
     * There is one thread per repeating task, so the wind, spawn and move ticks can run at the
     * same time.
     */
    private final ScheduledExecutorService executors = Executors.newScheduledThreadPool(3);

    private final Runnable windRunnable = new Runnable() {
        public final void run() {
            // windAngle advances one degree per second and wraps at 360, so the wind value
            // completes one sine cycle every six minutes. For example, it is 0.5 at 30° and −1 at
            // 270°.
            windAngle += 1.0f;
            windAngle = windAngle % 360;
            float currentValue = (float) Math.sin(Math.toRadians(windAngle));
            if (debug) {
                Log.d("SnowLayerManager", "mWindDirectionAnimator currentValue==  " + currentValue);
            }

            // layers is only added to in the constructor, so all three tasks iterate the same six
            // layers.
            for (BaseSnowLayerManager layer : layers) {
                layer.onWindDirectionChanged(currentValue);
            }
        }
    };

    private final Runnable spawnRunnable = new Runnable() {
        public final void run() {
            for (BaseSnowLayerManager layer : layers) {
                // Each 60 ms tick adds one flake to every layer, about 16–17 flakes per second per
                // layer.
                layer.addSnowflake();
            }
        }
    };

    private final Runnable moveRunnable = new Runnable() {
        public final void run() {
            for (BaseSnowLayerManager layer : layers) {
                // advance() is called on each layer 40 times a second.
                layer.advance();
            }
        }
    };

    private FirstSnowLayer firstLayer;
    private SecondSnowLayer secondLayer;
    private ThirdSnowLayer thirdLayer;
    private FourthSnowLayer fourthLayer;
    private FifthSnowLayer fifthLayer;
    private SixthSnowLayer sixthLayer;

    public SnowLayerManager(int textureID, float bitmapAspectRatio) {
        firstLayer = new FirstSnowLayer(textureID, bitmapAspectRatio);
        secondLayer = new SecondSnowLayer(textureID, bitmapAspectRatio);
        thirdLayer = new ThirdSnowLayer(textureID, bitmapAspectRatio);
        fourthLayer = new FourthSnowLayer(textureID, bitmapAspectRatio);
        fifthLayer = new FifthSnowLayer(textureID, bitmapAspectRatio);
        sixthLayer = new SixthSnowLayer(textureID, bitmapAspectRatio);
        // These adds see an initialised list even though layers is declared below the constructor,
        // because Java runs field initializers before the constructor body.
        layers.add(firstLayer);
        layers.add(secondLayer);
        layers.add(thirdLayer);
        layers.add(fourthLayer);
        layers.add(fifthLayer);
        layers.add(sixthLayer);
    }

    private final ArrayList<BaseSnowLayerManager> layers = new ArrayList<BaseSnowLayerManager>();

    private void scheduleTasks() {
        // Cancelling first stops repeated calls from stacking a second copy of each task. Once the
        // pool is shut down, nothing is scheduled and the tasks stay cancelled.
        cancelTasks();
        if (!executors.isShutdown()) {
            windFuture = executors.scheduleAtFixedRate(windRunnable, 0, 1000, TimeUnit.MILLISECONDS);
            spawnFuture = executors.scheduleAtFixedRate(spawnRunnable, 0, 60, TimeUnit.MILLISECONDS);
            moveFuture = executors.scheduleAtFixedRate(moveRunnable, 0, 25, TimeUnit.MILLISECONDS);
        }
        if (debug) {
            Log.d("SnowLayerManager", "registerSchedule() ");
        }
    }

    private void cancelTasks() {
        if (debug) {
            Log.d("SnowLayerManager", "unregisterSchedule() ");
        }
        if (spawnFuture != null) {
            // cancel(true) also interrupts a tick that is running. The futures are not cleared, so
            // cancelling twice does nothing more.
            spawnFuture.cancel(true);
        }
        if (moveFuture != null) {
            moveFuture.cancel(true);
        }
        if (windFuture != null) {
            windFuture.cancel(true);
        }
    }


    public final void drawFrame() {
        for (BaseSnowLayerManager layer : layers) {
            layer.drawFrame();
        }
        firstLayer.drawFrame();
        secondLayer.drawFrame();
        thirdLayer.drawFrame();
        fourthLayer.drawFrame();
        fifthLayer.drawFrame();
        sixthLayer.drawFrame();
    }


    public final void onSurfaceChanged(float newAspectRatio) {
        for (BaseSnowLayerManager layer : layers) {
            layer.onSurfaceChanged(newAspectRatio);
        }
        // Only the first surface change starts the tasks. Later changes only pass the new aspect
        // ratio on, and pausing or resuming goes through setScheduling.
        if(needsSchedule) {
            scheduleTasks();
            needsSchedule = false;
        }
    }

    public final void setScheduling(boolean schedule) {
        if(schedule) {
            // Resuming restarts all three tasks with zero initial delay, so a flake spawns and the
            // wind ticks at once. windAngle keeps its value across pauses.
            scheduleTasks();
        } else {
            cancelTasks();
        }
    }

    public final void destroy() {
        for (BaseSnowLayerManager layer : layers) {
            layer.destroy();
        }
        cancelTasks();
        // By default ScheduledThreadPoolExecutor also drops pending periodic tasks on shutdown.
        // Later scheduleTasks calls see isShutdown() and schedule nothing, so the manager cannot
        // restart.
        if (!executors.isShutdown()) {
            executors.shutdown();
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
