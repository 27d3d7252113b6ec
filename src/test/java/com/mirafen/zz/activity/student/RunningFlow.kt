/*
 * Drives a running screen in a Robolectric test: the constructor signs user u1 in with tokens from
 * the test server, grants permissions, registers a step-detector sensor and builds the activity
 * with the rule condition that matches its class. start() passes the countdown and starts the
 * LocationService the activity asked for. run(), fix() and step() then feed it GPS fixes and step
 * events, while click(), text(), rules() and holdOver() work the screen. The position and a
 * private clock persist across run() calls, so later runs extend the same track.
 */
package com.mirafen.zz.activity.student

import android.Manifest
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.mirafen.runningModule.bean.UniLatLngRespBean
import com.mirafen.runningModule.bean.UniRunRuleRespBean
import com.mirafen.runningModule.bean.UniUserInfoBean
import com.mirafen.runningModule.service.LocationService
import com.mirafen.zz.R
import com.mirafen.zz.TestSupport
import com.mirafen.zz.TestSupport.idle
import com.mirafen.zz.UniversityApplication
import com.mirafen.zz.adapter.RuleListAdapter
import com.mirafen.zz.api.NetService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * A run as a user makes it: the mini program's session, the running screen, the service it starts,
 * GPS fixes fed to Android's location manager and steps to the step detector.
 */
class RunningFlow<T : RunningActivity>(type: Class<T>, rule: Map<String, Any?>, extras: Intent.() -> Unit = {}) {
    private val app = RuntimeEnvironment.getApplication()
    private val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    // Registered with the shadow sensor manager in init, before the activity is built; step() tags
    // every event with this same sensor.
    private val stepSensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR)
    val tokens = TestSupport.server.issueTokens("u1")
    val user = UniUserInfoBean("u1", "张三", "", null, "s1", 60.0, 0.8,
        tokens["accessToken"] as String, tokens["refreshToken"] as String, "Bearer")
    val controller: ActivityController<T>
    lateinit var service: ServiceController<*>
    // Wall-clock stamp in milliseconds put on each simulated Location; run() advances it by
    // exactly what it idles, so with the defaults the first two fixes carry 1,005,000 and
    // 1,010,000.
    private var time = 1_000_000L

    init {
        shadowOf(sensorManager).addSensor(stepSensor)
        // Granted on the shadow application before the activity is built, so permission checks
        // made by the screen or service come back granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.ACTIVITY_RECOGNITION)
        UniversityApplication.userInfo = user
        NetService.url = TestSupport.server.url
        NetService.token = "Bearer ${user.accessToken}"
        LocationService.cacheCurUniServiceJson = "{\"page\":\"sports\"}"
        // The rule map goes to JSON and back, so a test can write it as a plain map keyed by the
        // bean's field names.
        val ruleBean = Gson().fromJson(Gson().toJson(rule), UniRunRuleRespBean::class.java)
        // Range and point activities get their own conditions; any other class, such as the free
        // run, gets the free condition.
        val condition = when (type) {
            RangeRunningActivity::class.java -> ruleBean.getRangeRuleCondition()
            PointRunningActivity::class.java -> ruleBean.getPointRuleCondition()
            else -> ruleBean.getFreeRuleCondition()
        }
        val intent = Intent(app, type).putExtra("serRuleCondition", condition).putExtra("userInfo", user).apply(extras)
        controller = Robolectric.buildActivity(type, intent).setup()
    }

    val activity: T get() = controller.get()

    /** The 4 s mask counts down, then the screen starts LocationService, which runs here. */
    fun start(): RunningFlow<T> {
        // 4100 ms is 100 ms past the 4 s mask, so the service start is recorded before
        // nextStartedService, which removes it from the queue, is read.
        idle(4100)
        val started = shadowOf(app).nextStartedService
        service = Robolectric.buildService(LocationService::class.java, started).create().startCommand(0, 1)
        return this
    }

    /** Fixes every [seconds] s, each [meters] m north of the last. */
    fun run(fixes: Int, meters: Double = 25.0, seconds: Long = 5, steps: Int = 12, from: Pair<Double, Double>? = null) {
        from?.let { position = it }
        repeat(fixes) {
            idle(seconds * 1000)
            time += seconds * 1000
            // Metres become degrees of latitude: 111,195 m is one degree on a 6,371 km sphere, so
            // the default 25 m adds about 0.000225°, and run(4) moves 100 m north with 48 steps
            // over 20 s.
            position = position.first + meters / 111_195.0 to position.second
            fix(position.first, position.second)
            repeat(steps) { step() }
        }
        idle()
    }

    var position = 30.0 to 120.0

    fun fix(latitude: Double, longitude: Double) {
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            this.time = this@RunningFlow.time
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle()
    }

    fun step() {
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(stepSensor).setValues(floatArrayOf(1f)).build()
        )
    }

    fun click(id: Int) {
        idle(400)
        activity.findViewById<View>(id).performClick()
        idle()
    }

    fun text(id: Int): String = activity.findViewById<TextView>(id).text.toString()

    fun rules(): List<String> =
        (activity.findViewById<RecyclerView>(R.id.rv_rules).adapter as RuleListAdapter).rules.map { it.msg }

    /** Pause, then hold "over" for 2 s. */
    fun holdOver() {
        click(R.id.btn_pause)
        val over = activity.findViewById<View>(R.id.btn_over)
        // Both events share this down time so they form one gesture, and the up event comes 2100
        // ms later, past the 2 s hold.
        val now = SystemClock.uptimeMillis()
        over.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        idle(2100)
        over.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10f, 10f, 0))
        idle()
    }

    fun finish() {
        // Without start() the lateinit service is unset, and reading it would throw.
        if (::service.isInitialized) service.destroy()
        controller.pause().stop().destroy()
    }

    companion object {
        fun point(id: String, latitude: Double, longitude: Double) =
            UniLatLngRespBean(id, com.amap.api.maps.model.LatLng(latitude, longitude))
    }
}
