/*
 * Owns a layer of Snowflake elements and creates, steers, moves, draws and destroys them.
 * onSurfaceChanged passes the screen ratio to each flake. onWindDirectionChanged maps a wind force
 * to a speed and angle inside the ranges a subclass supplies, and advance then moves every flake
 * by that step. Flakes report back through the destroy listener, and onElementDestroy removes them
 * from the shared list that moving and drawing walk.
 */
package com.lanvavik.livewallpaper.scene

import android.util.Log
import com.lanvavik.livewallpaper.listener.ElementDestroyListener
import java.util.concurrent.CopyOnWriteArrayList

abstract class BaseSnowLayerManager(private val textureId: Int, private val bitmapAspectRatio: Float): ElementDestroyListener {

    /**
     * A copy-on-write list, so each loop here walks a snapshot; removals by onElementDestroy or
     * addSnowflake during a loop do not disturb it.
     */
    protected val elements : CopyOnWriteArrayList<Snowflake> = CopyOnWriteArrayList()

    /**
     * Speed and angle stay 0 until onWindDirectionChanged runs, so advance moves nothing before
     * then.
     */
    private var speed : Float = 0f
    private var windAngle : Float =0f
    private var screenAspectRatio : Float = 0f

    private var windRight : Boolean= false

    protected abstract fun getSnowSize(): Float
    protected abstract fun getSpeedRange(): FloatArray
    protected abstract fun getAngleRange(): IntArray

    init {
        // 0..40 is inclusive, giving 41 starting flakes, and only these are flagged with
        // setSpawnAnywhere.
        for (i in 0..40) {
            val element = Snowflake(textureId, bitmapAspectRatio)
            element.setSpawnAnywhere(true)
            element.setDestroyListener(this)
            element.setScale(getSnowSize())
            elements.add(element)
        }
    }

    fun onSurfaceChanged(ratio: Float){
        if (DEBUG){
            Log.d(TAG,"onSurfaceChanged() screenAspectRatio== $ratio")
        }
        screenAspectRatio=ratio
        for (element in elements){
            element.update(ratio)
        }
    }

    fun addSnowflake(){
        // Drops the oldest flake before adding, so this path keeps the list at no more than 61: at
        // 61 one is removed and one is added.
        if (elements.size > 60) {
            elements.removeAt(0)
        }
        if (DEBUG) {
            Log.d(TAG, " run() 生成一个新雪花")
        }
        val element = Snowflake(textureId, bitmapAspectRatio)
        element.setDestroyListener(this)
        element.setScale(getSnowSize())
        element.setMovingRight(windRight)
        // Uses the last ratio from onSurfaceChanged, which is 0 before that call.
        element.update(screenAspectRatio)
        elements.add(element)
    }

    fun advance(){
        val arc: Double = Math.toRadians(windAngle.toDouble())
        // Splits the speed along the wind angle; with speed 2 and angle 90 the step is x 0, y 2.
        val progressX: Float = (speed * Math.cos(arc)).toFloat()
        val progressY: Float = (speed * Math.sin(arc)).toFloat()
        if (DEBUG) {
            Log.d(TAG, " run()  progressX== $progressX")
        }
        for (element in elements) {
            element.move(progressX, progressY)
        }
    }

    override fun onElementDestroy(target: BaseLayer?) {
        if (DEBUG) {
            Log.d(TAG, "onElementDestroy() 雪花越界消失 size== " + elements.size)
        }
        target?.destroy()
        if (elements.isNotEmpty()){
            elements.remove(target)
        }
    }

    fun onWindDirectionChanged(windForce: Float){
        if (DEBUG){
            Log.d(TAG,"onWindDirectionChanged() windForce== $windForce")
        }
        for (element in elements){
            windRight = windForce > 0
            element.setMovingRight(windRight)
        }
        val abs = Math.abs(windForce)
        val minSpeed = getSpeedRange()[0]
        val maxSpeed = getSpeedRange()[1]

        val minAngle = getAngleRange()[0]
        val maxAngle = getAngleRange()[1]
       // Linear mapping of wind strength: with range [1, 3] and windForce -0.5, speed is 1 + 0.5 *
       // 2 = 2 and windRight is false; a magnitude above 1 lands beyond the range.
       speed = minSpeed + abs * (maxSpeed - minSpeed)
        windAngle = minAngle + abs * (maxAngle - minAngle)
    }

    fun drawFrame(){
        if (DEBUG){
            Log.d(TAG,"onDrawFrame()")
        }
        for (element in elements) {
            element.draw()
        }
    }

    fun destroy(){
        if (DEBUG){
            Log.d(TAG,"onDestroy() ")
        }
        for (element in elements) {
            element.destroy()
        }
    }

    companion object{
        private val TAG: String = "BaseSnowLayerManager"
        private val DEBUG = false
    }
}
