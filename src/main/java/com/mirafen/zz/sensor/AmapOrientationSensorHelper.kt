/*
 * Turns a map marker to follow the phone's heading. Once registerSensorListener is called,
 * orientation-sensor events reach onSensorChanged, which writes a rotate angle onto whatever
 * marker setCurrentMarker last stored. With no marker set, the events change nothing.
 * unRegisterSensorListener stops delivery.
 */
package com.mirafen.zz.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.amap.api.maps.model.Marker

/**
 * 方向传感器：让定位箭头跟随手机朝向转动
 */
class AmapOrientationSensorHelper(context: Context) : SensorEventListener {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val sensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION)
    private var marker: Marker? = null

    fun registerSensorListener() {
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    fun unRegisterSensorListener() {
        sensorManager.unregisterListener(this, sensor)
    }

    fun setCurrentMarker(marker: Marker) {
        this.marker = marker
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Example: a heading of 90 gives (360 − 90) % 360 = 270. A heading of 0 gives 360 % 360 =
        // 0 rather than 360.
        if (event.sensor.type == Sensor.TYPE_ORIENTATION) {
            // AMap 的旋转角为逆时针，方位角为顺时针
            marker?.rotateAngle = (360 - event.values[0]) % 360
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
}
