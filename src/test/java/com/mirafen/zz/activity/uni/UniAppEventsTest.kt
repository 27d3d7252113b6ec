/*
 * Robolectric tests for how UniAppActivity handles mini program events: each test emits an event
 * with a JSON payload through the current uni-MP instance and checks the callback's answer, the
 * activity started, the session globals, the running-cache rows, the test server's uploads or the
 * latest toast. Before each test, privacy is agreed, u1's running cache is cleared off the main
 * thread, and the activity is built and idled 1100 ms. The helpers poll with waitUntil, so results
 * that land after the emit returns are still seen.
 */
package com.mirafen.zz.activity.uni

import android.content.Intent
import com.google.gson.Gson
import com.mirafen.runningModule.bean.db.RunningCacheBean
import com.mirafen.runningModule.model.RunningCacheModel
import com.mirafen.runningModule.service.LocationService
import com.mirafen.zz.TestSupport
import com.mirafen.zz.TestSupport.idle
import com.mirafen.zz.TestSupport.insertCache
import com.mirafen.zz.TestSupport.queryCache
import com.mirafen.zz.TestSupport.runJson
import com.mirafen.zz.TestSupport.server
import com.mirafen.zz.TestSupport.userInfo
import com.mirafen.zz.TestSupport.waitUntil
import com.mirafen.zz.UniversityApplication
import com.mirafen.zz.activity.sign.GpsSignActivity
import com.mirafen.zz.activity.student.FreeRunningActivity
import com.mirafen.zz.activity.student.PointRunningActivity
import com.mirafen.zz.activity.student.RangeRunningActivity
import com.mirafen.zz.api.NetService
import com.mirafen.zz.bean.UniSignGpsRespBean
import com.mirafen.zz.event.TokenEvent
import com.mirafen.zz.sp.SpDelegate
import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.unimp.DCUniMPJSCallback
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** The mini program's events, sent through the uni-MP stand-in as the mini program sends them. */
@RunWith(RobolectricTestRunner::class)
class UniAppEventsTest {
    private lateinit var controller: ActivityController<UniAppActivity>
    private lateinit var activity: UniAppActivity
    private val user = userInfo("u1")

    @Before
    fun launch() {
        SpDelegate.agreePrivacy = true
        TestSupport.offMain { RunningCacheModel.getInstance().clearRunningCacheData("u1") }
        controller = Robolectric.buildActivity(UniAppActivity::class.java).setup()
        activity = controller.get()
        // Tests read currentUniMP with !!, which throws if no mini program is running once this
        // 1100 ms has passed.
        idle(1100)
    }

    /**
     * Read afresh on each use, so after a relaunch it gives the new instance.
     */
    private val uniMP get() = DCUniMPSDK.getInstance().currentUniMP!!

    private fun emit(event: String, data: Any): DCUniMPJSCallback = uniMP.emitEvent(event, data)

    /**
     * Only the first answer counts; Gson parses it into a map whose numbers are Doubles and whose
     * booleans stay Boolean, and the assertions compare against those types.
     */
    private fun answerOf(callback: DCUniMPJSCallback): Map<*, *> {
        waitUntil { callback.answers.isNotEmpty() }
        return Gson().fromJson(callback.answers[0] as String, Map::class.java)
    }

    private fun nextStarted(): Intent {
        var intent: Intent? = null
        // nextStartedActivity removes the intent it returns, so also keeps it from the poll that
        // finds it; reading again would give a later intent or null.
        waitUntil { shadowOf(activity).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    private fun cacheJson() = Gson().toJson(mapOf("userInfo" to user, "baseUrl" to server.url, "authType" to "Bearer"))

    /**
     * Status 0 with a process JSON holding the distance marks a run that can be continued; a
     * status-0 row without that JSON is treated as damaged and deleted.
     */
    private fun inProgressRun(distance: Double): RunningCacheBean = RunningCacheBean(
        userId = "u1", uniRunRespJson = runJson("free", user),
        runProcessJson = Gson().toJson(mapOf("runType" to 0, "gpsTotalDistance" to distance, "latLngList" to emptyList<Any>())),
        status = 0
    )

    @Test
    fun checkRunningCacheAnswersAndUploadsFailedResults() {
        assertEquals(mapOf("error" to "", "hasRunningCache" to false), answerOf(emit("checkRunningCache", cacheJson())))

        insertCache(inProgressRun(1.5))
        // Status 1 with a result request marks a finished run whose upload failed; the check sends
        // it to the server and removes the row.
        val failedId = insertCache(RunningCacheBean(userId = "u1", uniRunRespJson = runJson("free", user),
            resultReqJson = Gson().toJson(mapOf("gpsMileage" to 2.5, "type" to "自由跑")), status = 1))
        // The status-0 row makes the answer true while the failed result is uploaded; the wait
        // ends once queryCache finds nothing for the status the failed row was inserted with.
        assertEquals(true, answerOf(emit("checkRunningCache", cacheJson()))["hasRunningCache"])
        waitUntil { queryCache(1, "u1").isEmpty() }
        assertEquals(2.5, server.uploads.last().get("gpsMileage").asDouble, 0.0)
        assertTrue(queryCache(1, "u1").none { it.id == failedId })
    }

    @Test
    fun checkRunningCacheDeletesADamagedRun() {
        insertCache(RunningCacheBean(userId = "u1", uniRunRespJson = runJson("free", user), status = 0))
        assertEquals(false, answerOf(emit("checkRunningCache", cacheJson()))["hasRunningCache"])
        waitUntil { queryCache(0, "u1").isEmpty() }
    }

    @Test
    fun checkRunningCacheWithoutUserDataAnswersNothing() {
        // Waiting for the toast shows the payload without userInfo was rejected before
        // checkRunningCache is sent with the same kind of payload.
        emit("navigatorNativePage", Gson().toJson(mapOf("baseUrl" to server.url)))
        waitUntil { ShadowToast.getTextOfLatestToast() == "获取用户数据失败" }
        val callback = emit("checkRunningCache", Gson().toJson(mapOf("baseUrl" to server.url)))
        // No answer is the expected outcome, so there is nothing to wait for: a fixed 300 ms pause
        // plus idle() gives background and main-thread work a chance to answer before the test
        // asserts that none came.
        Thread.sleep(300)
        idle()
        assertTrue(callback.answers.isEmpty())
    }

    @Test
    fun navigatorNativePageOpensEachRunAndSetsTheSession() {
        emit("navigatorNativePage", runJson("free", user))
        val free = nextStarted()
        assertEquals(FreeRunningActivity::class.java.name, free.component!!.className)
        assertEquals("u1", UniversityApplication.userID)
        assertEquals(server.url, NetService.url)
        assertEquals("Bearer ${user["accessToken"]}", NetService.token)
        assertEquals("rule1", free.getParcelableExtra<com.mirafen.runningModule.rule.ServerRuleCondition>("serRuleCondition")!!.limitationsGoalsSexInfoId)

        // One region made of one polygon with one point; the range intent carries it as JSON text,
        // checked here by its longitude.
        val region = listOf(listOf(mapOf("id" to "a", "latLng" to mapOf("latitude" to 30.0, "longitude" to 120.0))))
        emit("navigatorNativePage", runJson("range", user, TestSupport.runRule(mapOf("rangeRunningRegion" to region))))
        val range = nextStarted()
        assertEquals(RangeRunningActivity::class.java.name, range.component!!.className)
        assertTrue(range.getStringExtra("rangeLatLngJson")!!.contains("120.0"))

        val points = listOf(mapOf("id" to "p1", "latLng" to mapOf("latitude" to 30.1, "longitude" to 120.1)))
        emit("navigatorNativePage", runJson("point", user, TestSupport.runRule(mapOf("signPoint" to points, "signRunningRegion" to region))))
        val point = nextStarted()
        assertEquals(PointRunningActivity::class.java.name, point.component!!.className)
        assertEquals(1, point.getParcelableArrayListExtra<com.mirafen.runningModule.bean.UniLatLngRespBean>("pointLatLng")!!.size)
    }

    @Test
    fun navigatorNativePageOpensGpsSignInAndRejectsMissingPageOrRules() {
        val info = mapOf("id" to "r1", "radius" to 30, "attainabilitySwitch" to 0, "locationLatitude" to 30.0, "locationLongitude" to 120.0)
        emit("navigatorNativePage", Gson().toJson(mapOf("page" to "gpsActivitySignIn", "info" to info, "userInfo" to user,
            "baseUrl" to server.url, "authType" to "Bearer")))
        val sign = nextStarted()
        assertEquals(GpsSignActivity::class.java.name, sign.component!!.className)
        assertEquals(1, sign.getIntExtra("signGpsType", -1))
        assertEquals("r1", sign.getParcelableExtra<UniSignGpsRespBean>("signGpsResp")!!.id)

        // A payload with a session but no page is rejected with one toast; a run whose rule is
        // null gets the missing-rules toast.
        emit("navigatorNativePage", Gson().toJson(mapOf("userInfo" to user, "baseUrl" to server.url, "authType" to "Bearer")))
        waitUntil { ShadowToast.getTextOfLatestToast() == "没有配置page" }

        emit("navigatorNativePage", runJson("range", user, null))
        waitUntil { ShadowToast.getTextOfLatestToast() == "没有规则数据，请检查是否有配置" }
        // nextStartedActivity already took the sign-in intent, so null means neither rejected
        // payload started a screen.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun isContinueRunningContinuesTheCachedRunOrRestarts() {
        insertCache(inProgressRun(1.5))
        // With an in-progress row, a range request answers hasRunningCache true, and the choice
        // then comes through IsContinueRunning.
        assertEquals(true, answerOf(emit("navigatorNativePage", runJson("range", user))).get("hasRunningCache"))
        emit("IsContinueRunning", "{\"IsContinueRunning\": true}")
        val continued = nextStarted()
        // Continuing opens the cached run's type, free, rather than the range that was requested,
        // and loads the cached distance of 1.5 into LocationService.
        assertEquals(FreeRunningActivity::class.java.name, continued.component!!.className)
        assertTrue(LocationService.cache)
        assertEquals(1.5, LocationService.getCacheRunningCacheBean()!!.runRealTimeInfo!!.gpsTotalDistance.toDouble(), 0.0)

        assertEquals(true, answerOf(emit("navigatorNativePage", runJson("range", user))).get("hasRunningCache"))
        // Declining opens the requested range run, clears the cache flag and deletes the status-0
        // row.
        emit("IsContinueRunning", "{\"IsContinueRunning\": false}")
        assertEquals(RangeRunningActivity::class.java.name, nextStarted().component!!.className)
        assertFalse(LocationService.cache)
        waitUntil { queryCache(0, "u1").isEmpty() }
    }

    @Test
    fun tokensFlowBothWaysAndQuitExits() {
        emit("navigatorNativePage", runJson("free", user))
        nextStarted()
        emit("refreshToken", "{\"accessToken\":\"a2\",\"refreshToken\":\"r2\",\"tokenType\":\"Bearer\",\"accessTokenExpires\":1}")
        assertEquals("a2", UniversityApplication.token)
        assertEquals("r2", UniversityApplication.refreshToken)

        // A TokenEvent posted on the default EventBus reaches the mini program as a refreshToken
        // event carrying the same JSON text; each receivedEvents entry holds the event name, then
        // the data.
        EventBus.getDefault().post(TokenEvent("{\"accessToken\":\"a3\"}"))
        val received = uniMP.receivedEvents.last()
        assertEquals("refreshToken", received[0])
        assertEquals("{\"accessToken\":\"a3\"}", received[1])

        emit("quitApp", "")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun resumeRelaunchesTheMiniProgramWhenItStopped() {
        val first = uniMP
        assertTrue(first.isRuning)
        // Closing the mini program, then resuming the activity and letting 1100 ms pass, brings up
        // a new running instance.
        first.closeUniMP()
        controller.pause().resume()
        idle(1100)
        assertNotSame(first, uniMP)
        assertTrue(uniMP.isRuning)
    }
}
