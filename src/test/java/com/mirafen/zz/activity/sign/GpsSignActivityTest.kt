/*
 * Tests GPS sign-in against the shared backend server. Before each test the location, storage,
 * phone and activity permissions are granted, and a fresh access token is installed in NetService.
 * Each activity is built with a UniSignGpsRespBean extra and a sign type of 0 or 1. Location fixes
 * go through the shadow LocationManager, and server.gpsRecords shows what the toggle button sent.
 * waitUntil covers HTTP round trips, while idle covers work posted only to the main thread.
 */
package com.mirafen.zz.activity.sign

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import com.amap.api.maps.MapView
import com.mirafen.commonModule.dialog.ProgressDialogFragment
import com.mirafen.zz.R
import com.mirafen.zz.TestSupport.idle
import com.mirafen.zz.TestSupport.server
import com.mirafen.zz.TestSupport.waitUntil
import com.mirafen.zz.api.NetService
import com.mirafen.zz.bean.UniSignGpsRespBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** GPS sign-in, with fixes fed to Android's location manager and the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class GpsSignActivityTest {
    /**
     * Kept so a test can expire this exact token at the server and make the next request fail.
     */
    private lateinit var token: String

    @Before
    fun session() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACTIVITY_RECOGNITION)
        // Every test signs in as "t1" with a newly issued token, so a token expired by one test
        // does not affect the next.
        token = server.issueTokens("t1")["accessToken"] as String
        NetService.url = server.url
        NetService.token = "Bearer $token"
    }

    private fun open(type: Int, recordId: String): GpsSignActivity = controller(type, recordId).get()

    /**
     * With shown set, setup() runs create, start, postCreate, resume and visible; otherwise
     * postCreate and visible are skipped. Either way, the 400 ms idle runs whatever the activity
     * posted while it started.
     */
    private fun controller(type: Int, recordId: String, shown: Boolean = true): ActivityController<GpsSignActivity> {
        // recordId is the key the test later reads from server.gpsRecords to see what the activity
        // sent for this record.
        val resp = UniSignGpsRespBean(recordId, "c1", 1, 3, 0.0, 0.0, 10, 0)
        val intent = Intent(RuntimeEnvironment.getApplication(), GpsSignActivity::class.java)
            .putExtra("signGpsResp", resp).putExtra("signGpsType", type)
        val built = Robolectric.buildActivity(GpsSignActivity::class.java, intent)
        val controller = if (shown) built.setup() else built.create().start().resume()
        idle(400)
        return controller
    }

    private fun fix(latitude: Double, longitude: Double) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The location reaches every listener registered with the manager; the idle afterwards
        // runs any follow-up work they posted to the main looper.
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            time = System.currentTimeMillis()
        })
        idle()
    }

    private fun GpsSignActivity.button() = findViewById<TextView>(R.id.btn_gps_attendance)

    @Test
    fun teacherOpensAndClosesSignInAtTheCurrentLocation() {
        val activity = open(0, "r1")
        val seekBar = activity.findViewById<AppCompatSeekBar>(R.id.sb_gps_radius_distance)
        assertEquals(0, seekBar.progress)
        assertEquals("签到范围：20米", activity.findViewById<TextView>(R.id.tv_gps_radius_distance).text.toString())
        // Setting progress from code still fires the change listener, so the label goes from 20 m
        // at progress 0 to 50 m at progress 5.
        seekBar.progress = 5
        assertEquals("签到范围：50米", activity.findViewById<TextView>(R.id.tv_gps_radius_distance).text.toString())

        // The fix comes after the radius change, so the circle drawn at the fix already has the 50
        // m radius.
        fix(30.25, 120.15)
        val map = activity.findViewById<MapView>(R.id.mapview).map
        assertEquals(30.25, map.cameraPosition.target.latitude, 1e-9)
        assertEquals(50.0, map.circles.single().radius, 0.0)
        assertEquals(30.25, map.circles.single().center.latitude, 1e-9)

        // The request travels over HTTP, so the test waits for the button label to change. The
        // stored record then shows switch 1, the type passed to open (0), the fix latitude and the
        // 50 m radius from the seek bar.
        activity.button().performClick()
        waitUntil { activity.button().text == "关闭GPS签到" }
        val record = server.gpsRecords["r1"]!!
        assertEquals(1, record.get("attainabilitySwitch").asInt)
        assertEquals(0, record.get("attainabilityType").asInt)
        assertEquals(30.25, record.get("locationLatitude").asDouble, 1e-9)
        assertEquals(50, record.get("radius").asInt)
        assertEquals(View.INVISIBLE, seekBar.visibility)
        // The loading dialog is awaited before the next click so that the close request starts
        // from a settled screen.
        waitUntil { activity.supportFragmentManager.findFragmentByTag(ProgressDialogFragment::class.java.name) == null }

        idle(350)
        activity.button().performClick()
        waitUntil { activity.button().text == "开启GPS签到" }
        assertEquals(0, server.gpsRecords["r1"]!!.get("attainabilitySwitch").asInt)
        assertEquals(View.VISIBLE, seekBar.visibility)
    }

    @Test
    fun activitySignInUsesTheActivityEndpointAndAServerErrorDismissesLoading() {
        // Type 1 is expected to reach the server as attainabilityType 1.
        val activity = open(1, "a1")
        fix(30.0, 120.0)
        activity.button().performClick()
        waitUntil { activity.button().text == "关闭GPS签到" }
        assertEquals(1, server.gpsRecords["a1"]!!.get("attainabilityType").asInt)

        // Only the server forgets the token; NetService keeps sending it, so the close request is
        // rejected.
        server.expireAccessToken(token)
        idle(350)
        activity.button().performClick()
        idle()
        waitUntil { activity.supportFragmentManager.findFragmentByTag(ProgressDialogFragment::class.java.name) == null }
        // After the failed request, the label and the stored switch still show sign-in as open,
        // and the loading dialog is gone.
        assertEquals("关闭GPS签到", activity.button().text.toString())
        assertEquals(1, server.gpsRecords["a1"]!!.get("attainabilitySwitch").asInt)
    }

    @Test
    fun withoutASignPointTheButtonAsksToLocateAndBackFinishes() {
        // No fix is fed in, so there is no sign point. The click only shows a toast, and nothing
        // is stored under r2.
        val controller = controller(0, "r2", shown = false)
        controller.get().button().performClick()
        assertEquals("当前没有获取到签到点,请定位后重试", ShadowToast.getTextOfLatestToast())
        assertNull(server.gpsRecords["r2"])
        idle(400)
        controller.get().findViewById<View>(R.id.iv_gps_back).performClick()
        assertTrue(controller.get().isFinishing)
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A location listener is registered while the activity is alive and is gone after pause,
        // stop and destroy.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isNotEmpty())
        controller.pause().stop().destroy()
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty())
    }

    @Test
    fun theSignInKeepsItsViewModelWhenRecreated() {
        val controller = controller(0, "r4", shown = false)
        val model = controller.get().mViewModel
        // recreate destroys the activity and builds a new instance; the ViewModelStore is retained
        // across it, so the same model comes back.
        controller.recreate()
        assertSame(model, controller.get().mViewModel)
    }

    @Test
    fun permissionsAreAskedOnceAndLocationStartsWithTheLocationGrantAlone() {
        val app = RuntimeEnvironment.getApplication()
        val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val location = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // Storage and location are denied before creation, so the activity has to request them.
        shadowOf(app).denyPermissions(*storage, *location)
        val controller = controller(0, "r3", shown = false)
        val activity = controller.get()
        val asked = shadowOf(activity).lastRequestedPermission!!
        // The shadow's grants are updated before the answer is delivered, so permission checks
        // match it: location is granted (0) and storage is denied (-1).
        shadowOf(app).grantPermissions(*location)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { if (asked.requestedPermissions[it] in storage) -1 else 0 })
        controller.pause().resume()
        idle()
        // After pause and resume, the last request is still the same object, so nothing was asked
        // again; location updates run even though storage was denied.
        assertSame(asked, shadowOf(activity).lastRequestedPermission)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isNotEmpty())
    }
}
