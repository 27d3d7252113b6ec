/*
 * Robolectric tests for the common helpers. They cover network-state extensions over shadowed
 * connectivity and telephony services, the phone-state listener fed with fake signal readings, the
 * crash handler and its dated log files, step-detector totals, string and time utilities, and
 * click and long-press listeners. Each test first sets up the shadow services, then calls the
 * helper and compares results. The timed cases move or wait on the clock with TestSupport's idle
 * and waitUntil.
 */
package com.mirafen.commonModule

import android.Manifest
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Environment
import android.os.SystemClock
import android.telephony.SignalStrength
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import com.mirafen.commonModule.common.INetStateListener
import com.mirafen.commonModule.exception.CrashCollectHandler
import com.mirafen.commonModule.ext.IOnLongClickTimeListener
import com.mirafen.commonModule.ext.getConnectedType
import com.mirafen.commonModule.ext.getNetLevelImage
import com.mirafen.commonModule.ext.getNetLevelImageBlack
import com.mirafen.commonModule.ext.getNetLevelStr
import com.mirafen.commonModule.ext.getNetTypeStr
import com.mirafen.commonModule.ext.getNetworkType
import com.mirafen.commonModule.ext.getPhoneStateListener
import com.mirafen.commonModule.ext.isMobileConnected
import com.mirafen.commonModule.ext.isNetworkConnected
import com.mirafen.commonModule.ext.isWifiConnected
import com.mirafen.commonModule.ext.setOnLongClickTimeListener
import com.mirafen.commonModule.sensor.StepSensorHelper
import com.mirafen.commonModule.util.LogFileUtil
import com.mirafen.commonModule.util.StringUtils
import com.mirafen.commonModule.util.TimeUtil
import com.mirafen.commonModule.widget.OnSingleClickListener
import com.mirafen.zz.TestSupport.idle
import com.mirafen.zz.TestSupport.waitUntil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSensor
import java.io.File
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class CommonUtilsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds a NetworkInfo whose detailed state and available flag follow state. CONNECTED gives
     * detailed CONNECTED and available true; any other state gives DISCONNECTED and false. The
     * subtype is always 0.
     */
    private fun info(type: Int, state: NetworkInfo.State) = ShadowNetworkInfo.newInstance(
        if (state == NetworkInfo.State.CONNECTED) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
        type, 0, state == NetworkInfo.State.CONNECTED, state)

    @Test
    fun networkStateTypeAndLevels() {
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val wifi = info(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED)
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi)
        connectivity.setActiveNetworkInfo(wifi)
        assertTrue(app.isNetworkConnected() && app.isWifiConnected())
        assertEquals(ConnectivityManager.TYPE_WIFI, app.getConnectedType())
        assertEquals(1, app.getNetworkType())
        assertEquals("WIFI", getNetTypeStr(app.getNetworkType()))

        val mobile = info(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED)
        // The wifi entry is replaced by a disconnected one before mobile becomes active, so wifi
        // no longer reads as connected.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED))
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile)
        connectivity.setActiveNetworkInfo(mobile)
        // The phone-state permission is granted before the telephony network type is set, since
        // reading that type needs it on newer platform levels. getNetworkType is then expected to
        // turn LTE into 4.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
        assertTrue(app.isMobileConnected())
        assertEquals(4, app.getNetworkType())
        assertEquals("4G", getNetTypeStr(4))
        assertEquals("moblie", getNetTypeStr(5))

        connectivity.setActiveNetworkInfo(null)
        assertFalse(app.isNetworkConnected())
        assertEquals(-1, app.getConnectedType())
        assertEquals(-1, app.getNetworkType())
        assertEquals("无网络", getNetTypeStr(-1))

        // The level helpers take the levels the phone listener reports (-1 to 3 in the next test).
        // 7 lies outside them and maps to the error text.
        assertEquals(R.drawable.ic_signal_great, getNetLevelImage(3))
        assertEquals(R.drawable.ic_signal_none, getNetLevelImage(-1))
        assertEquals(R.drawable.ic_signal_poor_black, getNetLevelImageBlack(0))
        assertEquals("网络还行", getNetLevelStr(1))
        assertEquals("网络错误", getNetLevelStr(7))
    }

    /**
     * Fakes a signal reading by wrapping a reflectively built instance through the copy
     * constructor. Only getGsmSignalStrength and toString are overridden, so gsm comes from the
     * getter and lte appears only as the last space-separated value of the text.
     */
    private fun signal(gsm: Int, lte: Int, text: String = "SignalStrength: $gsm 0 -120 -160 -120 -1 -1 99 $lte"): SignalStrength {
        val base = SignalStrength::class.java.getDeclaredConstructor().newInstance()
        return object : SignalStrength(base) {
            override fun getGsmSignalStrength() = gsm
            override fun toString() = text
        }
    }

    @Test
    fun phoneStateListenerReportsSignalLevelsByNetworkType() {
        val levels = ArrayList<String>()
        val listener = object : INetStateListener {
            override fun onNetWorkStatusType(status: Int, type: Int) {}
            override fun onNetWorkSignalLevel(type: Int, level: Int) { levels.add("$type:$level") }
        }
        // Each report asks getPhoneStateListener again and feeds it one reading. The !! expects a
        // listener for types 2, 3 and 4.
        fun report(type: Int, gsm: Int, lte: Int = -90) = getPhoneStateListener(type, listener)!!.onSignalStrengthsChanged(signal(gsm, lte))
        report(2, 16); report(2, 8); report(2, 3); report(2, 99)
        report(3, 20); report(3, 19); report(3, 0); report(3, 99)
        report(4, 0, -85); report(4, 0, -116); report(4, 0, -150)
        // Eleven reports give ten entries, so one of the two weak LTE readings (-116 or -150) is
        // expected to produce no callback. For type 2, GSM 16, 8 and 3 give levels 3, 2 and 0. For
        // type 3, the step from 3 to 2 falls between 20 and 19. A reading of 99 gives -1 for both
        // types.
        assertEquals(listOf("2:3", "2:2", "2:0", "2:-1", "3:3", "3:2", "3:-1", "3:-1", "4:3", "4:-1"), levels)
        levels.clear()
        // Newer systems print the strengths in another form, without the space-separated values.
        for (type in listOf(2, 4)) getPhoneStateListener(type, listener)!!.onSignalStrengthsChanged(signal(16, 0, "SignalStrength:{mGsm=...}"))
        // Type 2 still reads 16 as level 3 through the getter. Type 4, whose value this fake
        // carries only in the text, reports -1.
        assertEquals(listOf("2:3", "4:-1"), levels)
    }

    @Test
    fun crashesAreWrittenToTheDaysLogAndOldLogsDeleted() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        CrashCollectHandler.instance.init(app)
        // init is expected to install itself as the default handler; the !! fails the test if none
        // is set.
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        handler.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        assertTrue(activity.isFinishing)
        // Recomputes the log folder the way the handler is expected to pick it: LeyDreamer/LOG on
        // mounted external storage, else the app's files directory.
        val dir = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED)
            File(Environment.getExternalStorageDirectory(), "LeyDreamer/LOG") else app.filesDir
        val today = File(dir, SimpleDateFormat("yyyy-MM-dd").format(Date()) + ".txt")
        // Each day's log is named yyyy-MM-dd.txt, and the crash entry is expected to end with
        // three spaces and the exception message.
        assertTrue(today.readText().trimEnd().endsWith("   boom"))

        // The file is backdated 20 × 86,400,000 = 1,728,000,000 ms, that is 20 days.
        // deleteAllLogFile is expected to remove it while keeping today's file.
        val old = File(dir, "2000-01-01.txt").apply { writeText("old"); setLastModified(System.currentTimeMillis() - 20 * 86_400_000L) }
        LogFileUtil.deleteAllLogFile(app)
        // Deletion is not expected to be finished when deleteAllLogFile returns, so the test polls
        // for it.
        waitUntil { !old.exists() }
        assertTrue(today.exists())
    }

    @Test
    fun stepDetectorEventsReachTheCallbackAsARunningTotal() {
        val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR)
        shadowOf(sensorManager).addSensor(sensor)
        val totals = ArrayList<BigDecimal>()
        val helper = StepSensorHelper(app)
        helper.setStepCallback(object : StepSensorHelper.StepCallback {
            override fun onStepDetectorCallback(stepDetectorCount: BigDecimal) { totals.add(stepDetectorCount) }
        })
        helper.registerSensorListener()
        // Four events give three totals. The 0.5 event is expected neither to count nor to call
        // back, and each counted step raises the total by one.
        for (value in listOf(1f, 1f, 0.5f, 1f)) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(value)).build())
        }
        helper.unRegisterSensorListener()
        // This event is sent after unregistering and must not reach the callback, so the list
        // stays at three.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(1f)).build())
        assertEquals(listOf(BigDecimal(1), BigDecimal(2), BigDecimal(3)), totals)
    }

    @Test
    fun stringAndTimeUtils() {
        assertEquals(-1, StringUtils.string2Int("x"))
        assertEquals(0, StringUtils.toInt("x"))
        assertEquals(1.5f, StringUtils.toFloat("1.5"))
        assertTrue(StringUtils.isEmpty(" 0.00 ") && StringUtils.isEmpty(null))
        assertFalse(StringUtils.isEmpty("abc"))
        assertEquals("abcde", StringUtils.subString("abcdef", 2))
        assertEquals("ab", StringUtils.subString("ab\ncd", -1))
        // The expected result keeps the emoji's surrogate pair whole.
        assertEquals("a\uD83D\uDE00bc", StringUtils.subString("a\uD83D\uDE00bcdef", 2))
        assertArrayEquals(arrayOf("ab", "cd."), StringUtils.subString("ab\ncd\nef", 2, 5))
        assertEquals("a,b", StringUtils.listToString(listOf("a", "", "b")))
        assertEquals("00:00", TimeUtil.format(0, TimeUtil.FORMAT_HHMM))
        // 3,930,000 ms = 3,930 s = 1 h 5 min 30 s, hence 01:05:30.
        assertEquals("01:05:30", TimeUtil.format(3_930_000, TimeUtil.FORMAT_HHMMSS))
        assertEquals(0, TimeUtil.parse("x", TimeUtil.FORMAT_YYYYMMDD))
        assertEquals("2024-02-29", TimeUtil.formatTime(TimeUtil.parse("2024-02-29", TimeUtil.FORMAT_YYYYMMDD), TimeUtil.FORMAT_YYYYMMDD))
    }

    @Test
    fun singleClicksAndTimedLongPresses() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val view = View(activity)
        var clicks = 0
        view.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) { clicks++ }
        })
        // With 200 ms and then 400 ms of idling between clicks, the second click is dropped and
        // the third accepted, so two of the three count.
        idle(400); view.performClick(); idle(200); view.performClick(); idle(400); view.performClick()
        assertEquals(2, clicks)

        val events = ArrayList<String>()
        view.setOnLongClickTimeListener(2000, object : IOnLongClickTimeListener {
            override fun onProgress(progress: Int) { if (progress == 50) events.add("half") }
            override fun onFinish() { events.add("finish") }
            override fun onCancel() { events.add("cancel") }
        })
        fun touch(action: Int, x: Float = 10f) {
            val now = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10f, 0))
        }
        // With a 2000 ms press, progress 50 comes after 1000 ms. A press held past 2000 ms gives a
        // cancel before any progress, then half, finish, and a final cancel.
        touch(MotionEvent.ACTION_DOWN); idle(2100); touch(MotionEvent.ACTION_UP)
        assertEquals(listOf("cancel", "half", "finish", "cancel"), events)
        events.clear()
        // Moving 60 px after 500 ms, only a quarter of the way, cuts the press off before half. No
        // half or finish follows even 2000 ms later, and a system cancel below behaves the same.
        touch(MotionEvent.ACTION_DOWN); idle(500); touch(MotionEvent.ACTION_MOVE, 70f); idle(2000)
        assertEquals(listOf("cancel", "cancel"), events)
        events.clear()
        touch(MotionEvent.ACTION_DOWN); idle(500); touch(MotionEvent.ACTION_CANCEL); idle(2000)
        assertEquals(listOf("cancel", "cancel"), events)
    }
}
