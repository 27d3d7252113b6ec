/*
 * Counts steps from the device's step-detector sensor and reports each new total through a
 * callback. Callers register the helper as a listener, set a StepCallback and unregister when
 * done. Each detector event whose first value is 1.0 adds one to a running BigDecimal count, which
 * this class never resets, and then passes the new total to the callback if one is set.
 */
package com.mirafen.commonModule.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.mirafen.commonModule.util.LogUtil
import java.math.BigDecimal

class StepSensorHelper(context: Context) : SensorEventListener {

    companion object {
        private const val TAG = "StepSensorHelper"
    }


    private var callback: StepCallback? = null
    private val sensorManager: SensorManager? =
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /**
     * 计步传感器
     */
    private val stepDetectorSensor: Sensor? = sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)

    /**
     * 步数
     */
    private var stepDetectorCount = BigDecimal.ZERO

    /**
     * 注册传感器监听
     */
    fun registerSensorListener() {
        sensorManager?.registerListener(
            this,
            stepDetectorSensor,
            SensorManager.SENSOR_DELAY_NORMAL
        )
    }

    /**
     * 取消传感器监听
     */
    fun unRegisterSensorListener() {
        sensorManager?.unregisterListener(this, stepDetectorSensor)
    }

    override fun onSensorChanged(event: SensorEvent) {
        LogUtil.d(TAG, "onSensorChanged() -> event ：" + event.sensor.type)
        if (event.sensor.type == Sensor.TYPE_STEP_DETECTOR) {
            // The step detector reports 1.0 for each detected step, so the count grows by one per
            // matching event; for example, three events give a total of 3.
            if (event.values[0] == 1.0f) {
                stepDetectorCount = stepDetectorCount.add(BigDecimal.ONE)
                LogUtil.d(TAG, "onSensorChanged() -> 步数 ：$stepDetectorCount")
                // With no callback set the count still grows, so a callback set later first
                // receives the accumulated total plus one.
                callback?.onStepDetectorCallback(stepDetectorCount)
            }
        }
    }

    /**
     * 传感器精度发生变化
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }


    /**
     * 设置传感器监听实现方法
     */
    fun setStepCallback(callback: StepCallback) {
        this.callback = callback
    }

    interface StepCallback {
        fun onStepDetectorCallback(stepDetectorCount: BigDecimal)
    }

}
