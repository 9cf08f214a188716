/*
 * Runs a guide animation and a star splash on two single-thread schedulers. setAspectRatio starts
 * the guide task after 500 ms, and it then moves the guide point along an arc every 50 ms. The
 * guide task turns the splash on at its first step and off once the angle passes 100. While the
 * splash is on, it emits five Stars every 50 ms at the guide point, and drawSelf draws them. Stars
 * report back through onElementDestroy, which removes them, and release stops both schedules and
 * shuts their executors down.
 */
package com.lanvavik.livewallpaper.scene

import android.util.Log
import com.lanvavik.livewallpaper.listener.ElementDestroyListener
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class InteractionManager
(textureId: Int,
 bitmapAspectRatio: Float): ElementDestroyListener {

    private var guideExecutor: ScheduledExecutorService

    private var splashExecutor: ScheduledExecutorService

    private var splashFuture: ScheduledFuture<*>? = null

    private var guideFuture: ScheduledFuture<*>? = null

    // Written by the splash task's thread and read by drawSelf and release; copy-on-write means
    // each loop walks a snapshot.
    private val splashList: CopyOnWriteArrayList<Star> = CopyOnWriteArrayList()

    fun getGuideWidth(): Float {
        // Width is 48 times the current aspect ratio, so it is 0 before setAspectRatio runs.
        return aspectRatio * 24 * 2f
    }

    fun setAspectRatio(aspectRatio: Float) {
        // Restarts the guide without resetting guideAngle; after the guide has finished, its
        // executor is shut down and nothing is scheduled.
        this.aspectRatio = aspectRatio
        startGuideAnimation()
    }
    private var aspectRatio : Float =0f


    private var guideX : Float =0f
    private var guideY : Float =0f

    private var guideAngle : Int =0

    init {
        guideExecutor = Executors.newScheduledThreadPool(1)
        splashExecutor = Executors.newScheduledThreadPool(1)
    }

    fun setGuidePosition(x:Float,y : Float){
        guideX = x;
        guideY = y
    }

    override fun onElementDestroy(target: BaseLayer) {
        target.destroy()
        if (splashList.isNotEmpty()){
            splashList.remove(target)
        }
        if (DEBUG) {
            Log.d(TAG, "onElementDestroy()")
        }
    }

    private fun addSplash(element: Star) {
        // Each star takes the current ratio and guide point when it is created, so stars spawned
        // along the arc start where the guide is at that moment.
        element.onSurfaceChanged(aspectRatio)
        element.setPosition(guideX, guideY)
        element.setDestroyListener(this)
    }

    val guideHeight : Float
        get() = 48f

    private val splashTask: Runnable = object : Runnable {
        override fun run() {
            // Five stars 72 degrees apart cover the full circle from a random start, e.g. 10, 82,
            // 154, 226, 298.
            var angle: Float = (Math.random()*360).toFloat()
            val cycleAngle = 72f
            for (i in 0..4){
                val element= Star(textureId, bitmapAspectRatio)
                addSplash(element)
                element.setAngle(angle)
                element.start()
                angle += cycleAngle
                // Once the list holds more than 100 stars, the oldest is dropped before each add.
                if (splashList.size> 100) {
                    splashList.removeAt(0)
                }
                splashList.add(element)
            }
        }
    }

    fun registerSchedule() {
        // Cancelling first keeps a single splash schedule running, so repeated calls replace it
        // rather than stack.
        unregisterSchedule()
        if (!splashExecutor.isShutdown) {
            splashFuture = splashExecutor.scheduleAtFixedRate(splashTask, 0, 50, TimeUnit.MILLISECONDS)
        }

        if (DEBUG) {
            Log.d(TAG, " registerSchedule() 开始飞溅星星")
        }
    }

    fun unregisterSchedule() {
        if (DEBUG) {
            Log.d(TAG, " unregisterSchedule() 停止飞溅星星")
        }
        // cancel(true) may interrupt a splash run in progress; the future is kept, so cancelling
        // it again has no further effect.
        splashFuture?.cancel(true)
    }



    fun drawSelf(){
        if (DEBUG) {
            Log.d(TAG, " drawSelf() mSplashElementList size== " + splashList.size)
        }
        for (element: Star in splashList) {
            element.draw()
        }
    }

    fun release(){
        // Each star is destroyed and then removed; copy-on-write iteration tolerates removal
        // during the loop.
        for (element : Star in splashList) {
            element.destroy()
            splashList.remove(element);
        }
        unregisterSchedule()
        if (!splashExecutor.isShutdown) {
            splashExecutor.shutdown()
        }
        cancelGuideAnimation()
        if (!guideExecutor.isShutdown) {
            guideExecutor.shutdown()
        }
    }

    // Moves the guide point along an arc; the splash starts on the first step and stops once the angle reaches 100.
    private val guideTask: Runnable = object : Runnable {
        override fun run() {
            // Angle 0 is the first step of a run, so the splash begins together with the guide
            // motion.
            if (guideAngle==0){
                registerSchedule()
            }
            if (DEBUG){
                Log.d(TAG,"run() mGuideAnimator")
            }
            val arc: Double = Math.toRadians(guideAngle.toDouble())
            // Traces a circle of radius 14 centred at (-5, -5) with y mirrored: angle 0 gives (9,
            // -5), angle 90 gives (-5, -19).
            val progressX: Double = 14.0 * Math.cos(arc)
            guideX = (progressX - 5).toFloat()
            val progressY: Double = -14.0 * Math.sin(arc)
            guideY = (progressY - 5).toFloat()
            setGuidePosition(guideX, guideY)
            // Steps of 3 from 0 give 34 runs (angles 0 to 99); the run at 99 raises the angle to
            // 102 and ends the animation, about 1.7 s after it starts.
            guideAngle+=3
            if (guideAngle>= 100) {
                unregisterSchedule()
                cancelGuideAnimation()
                // Shutting down makes later startGuideAnimation calls schedule nothing.
                if (!guideExecutor.isShutdown) {
                    guideExecutor.shutdown()
                }
            }
        }
    }

    private fun startGuideAnimation() {
        cancelGuideAnimation()
        if (!guideExecutor.isShutdown) {
            // The first step comes 500 ms after the call, then one every 50 ms.
            guideFuture = guideExecutor.scheduleAtFixedRate(guideTask, 500, 50, TimeUnit.MILLISECONDS)
        }
        if (DEBUG) {
            Log.d(TAG, " startGuideAnimation() ")
        }
    }

    private fun cancelGuideAnimation() {
        if (DEBUG) {
            Log.d(TAG, " stopGuideAnimation() ")
        }
        if (guideFuture != null) {
            guideFuture!!.cancel(true)
        }
        guideFuture = null
    }
    companion object{
        private const val TAG:String="InteractionManager"
        private val DEBUG:Boolean=false
    }

}
