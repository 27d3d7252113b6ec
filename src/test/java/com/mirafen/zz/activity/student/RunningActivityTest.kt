/*
 * Tests the running screens from start to upload through RunningFlow. Before each test, the
 * server's uploads and user u1's cached runs are cleared. A test then starts a flow with a rule
 * from TestSupport.runRule and feeds fixes with run. It checks the labels on screen,
 * LocationService's real-time info, cached RunningCacheBean rows by status, and the JSON uploaded
 * to the server. After each test the flow is finished, even if an assertion failed partway.
 */
package com.mirafen.zz.activity.student

import android.app.AlarmManager
import android.content.Context
import android.media.MediaPlayer
import android.os.Vibrator
import android.view.View
import android.widget.TextView
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.mirafen.commonModule.widget.drawerlayout.DrawerLayout
import com.google.gson.Gson
import com.mirafen.runningModule.bean.RunRealTimeInfo
import com.mirafen.runningModule.bean.db.RunningCacheBean
import com.mirafen.runningModule.model.RunningCacheModel
import com.mirafen.runningModule.service.LocationService
import com.mirafen.runningModule.service.RuleMediaVibratorService
import com.mirafen.commonModule.util.TimeUtil
import com.mirafen.zz.R
import com.mirafen.zz.TestSupport
import com.mirafen.zz.TestSupport.idle
import com.mirafen.zz.TestSupport.queryCache
import com.mirafen.zz.TestSupport.server
import com.mirafen.zz.TestSupport.waitUntil
import com.mirafen.zz.UniversityApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
class RunningActivityTest {

    private var flow: RunningFlow<*>? = null

    private fun <T : RunningActivity> begin(flow: RunningFlow<T>): RunningFlow<T> = flow.also { this.flow = it }.start()

    @After
    fun finish() {
        flow?.finish()
    }

    @Before
    fun clean() {
        // The server lives for the whole JVM, so uploads from earlier tests would otherwise be
        // counted. The Room delete runs off the main thread.
        server.uploads.clear()
        TestSupport.offMain { RunningCacheModel.getInstance().clearRunningCacheData("u1") }
    }

    private fun <T : RunningActivity> RunningFlow<T>.endAndWaitForUpload(count: Int = 1) {
        // The test waits for both the upload count and the success text, so later assertions see
        // the finished result screen rather than a half-updated one.
        holdOver()
        waitUntil { server.uploads.size >= count && text(R.id.tv_run_tips_msg) == "数据上传成功" }
    }

    @Test
    fun freeRunShowsProgressRulesAndUploadsTheResult() {
        val flow = begin(RunningFlow(FreeRunningActivity::class.java, TestSupport.runRule()))
        assertEquals(View.GONE, flow.activity.findViewById<View>(R.id.rl_mask_countdown).visibility)
        flow.run(fixes = 12)
        // 12 fixes give 0.275 km in the cache and the upload. The running label shows this as
        // 0.27, while the result screen later shows 0.28.
        assertEquals("0.27", flow.text(R.id.tv_km))
        assertEquals("3'38''", flow.text(R.id.tv_pace))
        assertEquals("132", flow.text(R.id.tv_step_minute))
        assertTrue(flow.rules().contains("已完成每次最小有效里程"))
        val prompt = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(RuleMediaVibratorService::class.java.name, prompt.component!!.className)
        assertEquals(R.raw.cur_min_distance, prompt.getIntExtra(RuleMediaVibratorService.KEY_MEDIA_RES_ID, 0))
        // Every media source is given a 100 ms duration with no preparation delay, so the shadow
        // player can prepare; idle(200) lets playback finish before destroy.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        val voice = Robolectric.buildService(RuleMediaVibratorService::class.java, prompt).create().startCommand(0, 1)
        val vibrator = RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        assertEquals(1500L, shadowOf(vibrator).milliseconds)
        // The private mediaPlayer field is read by reflection so the test can check that destroy
        // releases it (state END).
        val player = RuleMediaVibratorService::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(voice.get()) as MediaPlayer
        idle(200)
        voice.destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertEquals(0.275, queryCache(0, "u1").single().let { Gson().fromJson(it.runProcessJson, RunRealTimeInfo::class.java) }
            .gpsTotalDistance.toDouble(), 0.001)

        val drawer = flow.activity.findViewById<DrawerLayout>(R.id.dial_drawer)
        // The drawer starts open: the first click on the handle closes it and hides the distance
        // label, and the second opens it again.
        flow.click(R.id.iv_handle)
        assertFalse(drawer.isOpened)
        assertFalse(flow.activity.findViewById<View>(R.id.tv_km).isShown)
        flow.click(R.id.iv_handle)
        assertTrue(drawer.isOpened)
        val map = flow.activity.findViewById<MapView>(R.id.mapview).map
        // The camera is moved away first, so the location button provably moves it back to the
        // last fix.
        map.moveCamera(CameraUpdateFactory.changeLatLng(LatLng(31.0, 121.0)))
        flow.click(R.id.nav_location)
        assertEquals(LocationService.getLastLatLng(), map.cameraPosition.target)

        // The track is captured before the run ends. Afterwards every point must project inside
        // the map view, with a zoom above 12.
        val track = LocationService.getRunRealTimeInfo()!!.latLngList
        flow.endAndWaitForUpload()
        val mapView = flow.activity.findViewById<MapView>(R.id.mapview)
        track.map { map.projection.toScreenLocation(it) }.forEach { assertTrue(it.x in 0..mapView.width && it.y in 0..mapView.height) }
        assertTrue(map.cameraPosition.zoom > 12f)
        val upload = server.uploads.single()
        assertEquals(0.275, upload.get("gpsMileage").asDouble, 0.001)
        assertEquals("自由跑", upload.get("type").asString)
        assertEquals("0.28", flow.text(R.id.tv_result_km))
        assertEquals("自由跑", flow.text(R.id.tv_back_title))
        // After a successful upload, the cache rows for both status 0 and status 1 are deleted.
        waitUntil { queryCache(0, "u1").isEmpty() && queryCache(1, "u1").isEmpty() }
    }

    @Test
    fun pausedMovementIsNotCountedAndTheCountdownEnds() {
        val flow = begin(RunningFlow(FreeRunningActivity::class.java, TestSupport.runRule()))
        flow.run(fixes = 4)
        flow.click(R.id.btn_pause)
        assertEquals(View.VISIBLE, flow.activity.findViewById<View>(R.id.ll_two_btn).visibility)
        // Fixes fed while paused add nothing: the distance stays at 0.07, and only after resuming
        // do 4 more fixes bring it to 0.15.
        flow.run(fixes = 4, meters = 100.0)
        assertEquals("0.07", flow.text(R.id.tv_km))
        flow.click(R.id.btn_goon)
        flow.run(fixes = 4)
        assertEquals("0.15", flow.text(R.id.tv_km))
        val runtime = LocationService.getRuntimeMillis()
        assertTrue(runtime in 40_000L..42_000L)
        // The countdown label shows COUNTDOWN_TIME minus the elapsed run time, formatted as
        // HH:mm:ss.
        assertEquals(TimeUtil.format(RunningActivity.COUNTDOWN_TIME - runtime, "HH:mm:ss"), flow.text(R.id.tv_countdown_time))

        // Letting the whole countdown pass on the looper ends the run by itself: one upload
        // arrives, and the countdown status becomes 1.
        idle(RunningActivity.COUNTDOWN_TIME)
        waitUntil { server.uploads.size == 1 }
        assertEquals(1, LocationService.getTimeCountDownStatus())
    }

    @Test
    fun aRunUnder200MetresIsDiscarded() {
        val flow = begin(RunningFlow(FreeRunningActivity::class.java, TestSupport.runRule()))
        flow.run(fixes = 4)
        // The wait for a cache row ensures there is a row that discarding has to delete.
        waitUntil { queryCache(0, "u1").isNotEmpty() }
        flow.holdOver()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("运动距离太短无法保存，是否继续跑步？", dialog.findViewById<TextView>(R.id.tv_content_dialog_common).text.toString())
        // Choosing the left dialog button finishes the activity without saving: the cache row is
        // gone and nothing is uploaded.
        dialog.findViewById<View>(R.id.tv_left_dialog_common).performClick()
        waitUntil { flow.activity.isFinishing }
        assertTrue(queryCache(0, "u1").isEmpty())
        assertTrue(server.uploads.isEmpty())
    }

    @Test
    fun rangeRunCountsDistanceOutsideThePolygonAsInvalid() {
        // The fence spans 0.002° of longitude and 0.003° of latitude around (30.0, 120.0). The
        // first 8 fixes stay inside it, and the next 6 leave it, which adds more than 0.1 of
        // invalid distance.
        val region = listOf(listOf(RunningFlow.point("1", 29.999, 119.999), RunningFlow.point("2", 29.999, 120.001),
            RunningFlow.point("3", 30.002, 120.001), RunningFlow.point("4", 30.002, 119.999)))
        val flow = begin(RunningFlow(RangeRunningActivity::class.java, TestSupport.runRule()) {
            putExtra("rangeLatLngJson", Gson().toJson(region))
        })
        assertEquals(4, flow.activity.findViewById<MapView>(R.id.mapview).map.polygons.single().points.size)
        flow.run(fixes = 8)
        assertTrue(LocationService.getRunRealTimeInfo()!!.isFence)
        flow.run(fixes = 6)
        val info = LocationService.getRunRealTimeInfo()!!
        assertTrue(!info.isFence)
        assertTrue(info.invalidDistance > BigDecimal("0.1"))
        assertTrue(flow.rules().contains("已超出规定跑步范围"))
        // These six fixes use meters = -25.0; afterwards the rules list shows the back-in-area
        // message.
        flow.run(fixes = 6, meters = -25.0)
        assertTrue(flow.rules().contains("回到规定跑步范围"))

        flow.endAndWaitForUpload()
        assertEquals("范围跑", server.uploads.single().get("type").asString)
    }

    @Test
    fun pointRunSignsThePointsItReachesInOrder() {
        // p1 lies 0.0005° and p2 0.0015° north of 30.0, so a run heading north reaches p1 first.
        // Both points must be signed in order.
        val points = arrayListOf(RunningFlow.point("p1", 30.0005, 120.0), RunningFlow.point("p2", 30.0015, 120.0))
        val rule = TestSupport.runRule(mapOf("fixedPointOrder" to 2, "fixedPointNumber" to 2))
        val flow = begin(RunningFlow(PointRunningActivity::class.java, rule) {
            putParcelableArrayListExtra("pointLatLng", points)
        })
        val markers = flow.activity.findViewById<MapView>(R.id.mapview).map.markers
        val firstIcon = markers[0].icon
        flow.run(fixes = 3)
        assertEquals(listOf("p1"), LocationService.getRunRealTimeInfo()!!.signPointIdArray)
        // Signing p1 replaces its marker icon, which is compared by reference with the icon before
        // the run.
        assertNotEquals(firstIcon, markers[0].icon)
        assertTrue(flow.rules().contains("点位打卡成功"))
        flow.run(fixes = 7)
        assertEquals(listOf("p1", "p2"), LocationService.getRunRealTimeInfo()!!.signPointIdArray)

        flow.endAndWaitForUpload()
        assertEquals(listOf("p1", "p2"), server.uploads.single().getAsJsonArray("signPoint").map { it.asString })
    }

    @Test
    fun aRunResumedFromTheCacheContinuesItsDistance() {
        // The cached run starts at 1.5 km with a fixed start time. Setting LocationService.cache
        // with this bean makes the new run resume it: 5 fixes bring the label to 1.60, the row id
        // stays the same, and the upload keeps the cached start time.
        val cached = RunningCacheBean(userId = "u1", uniRunRespJson = "{}", status = 0)
        cached.runRealTimeInfo = RunRealTimeInfo(0, 7_000_000, 0, 0, BigDecimal("1.5"), 0, BigDecimal.ZERO, 200_000,
            BigDecimal.ZERO, true, BigDecimal.ZERO, BigDecimal("1.5"), arrayListOf(), arrayListOf(), arrayListOf(), "2026-12-17 08:00:00")
        cached.id = TestSupport.insertCache(cached)
        LocationService.cache = true
        LocationService.cacheRunningCacheBean = cached
        val flow = begin(RunningFlow(FreeRunningActivity::class.java, TestSupport.runRule()))
        flow.run(fixes = 5)
        assertEquals("1.60", flow.text(R.id.tv_km))
        assertEquals(cached.id, LocationService.getCacheRunningCacheBean()!!.id)
        flow.endAndWaitForUpload()
        assertEquals("2026-12-17 08:00:00", server.uploads.single().get("startTime").asString)
        waitUntil { queryCache(0, "u1").isEmpty() }
    }

    @Test
    fun aStaleTokenIsRefreshedAndTheUploadSentAgain() {
        val flow = begin(RunningFlow(FreeRunningActivity::class.java, TestSupport.runRule()))
        flow.run(fixes = 10)
        // Expiring the access token makes the first upload fail. The refresh token then obtains a
        // new access token, which NetService sends with the "Bearer " prefix, and the upload
        // succeeds.
        server.expireAccessToken(flow.user.accessToken!!)
        flow.endAndWaitForUpload()
        assertNotEquals(flow.tokens["accessToken"], UniversityApplication.token)
        assertEquals("Bearer ${UniversityApplication.token}", com.mirafen.zz.api.NetService.token)
    }

    @Test
    fun afterTwoRetriesTheFailedUploadIsKeptAndOfferedAgain() {
        val flow = begin(RunningFlow(FreeRunningActivity::class.java, TestSupport.runRule()))
        flow.run(fixes = 10)
        server.expireAccessToken(flow.user.accessToken!!)
        // With the refresh token replaced, the refresh fails. The screen shows the failure text
        // with a retry button, the run is kept as a status-1 cache row, and nothing is uploaded.
        UniversityApplication.userInfo!!.refreshToken = "unknown"
        flow.holdOver()
        waitUntil { flow.text(R.id.tv_run_tips_msg) == "数据上传失败" }
        assertEquals(View.VISIBLE, flow.activity.findViewById<View>(R.id.btn_run_tips_retry).visibility)
        waitUntil { queryCache(1, "u1").size == 1 }
        assertTrue(server.uploads.isEmpty())
    }

    @Test
    fun theAlarmRestartsTheServiceEvery15Seconds() {
        val flow = begin(RunningFlow(FreeRunningActivity::class.java, TestSupport.runRule()))
        flow.run(fixes = 1)
        val alarmManager = RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The repeating alarm's interval is 15 s, and firing its PendingIntent starts
        // LocationService again.
        val alarm = shadowOf(alarmManager).nextScheduledAlarm!!
        assertEquals(15_000L, alarm.intervalMs)
        alarm.operation!!.send()
        idle()
        val restarted = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(LocationService::class.java.name, restarted.component!!.className)
        val service = Robolectric.buildService(LocationService::class.java, restarted).create().startCommand(0, 1).get()
        // The restarted service runs in the foreground, with a notification whose small icon is a
        // real resource.
        assertNotEquals(0, shadowOf(service).lastForegroundNotification.smallIcon.resId)
    }
}
