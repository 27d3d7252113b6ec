/*
 * Gives the Robolectric tests one backend server, control of the paused main looper, Room access
 * off the test thread, and builders for the JSON that a mini program sends. idle advances virtual
 * time only. waitUntil polls in real time while draining the looper, so work finishing on other
 * threads or over HTTP can post back. userInfo and runJson take their tokens and base URL from the
 * shared server, so they start it on first use.
 */
package com.mirafen.zz

import android.os.Looper
import backend.BackendServer
import com.google.gson.Gson
import com.mirafen.runningModule.bean.db.RunningCacheBean
import com.mirafen.runningModule.model.RunningCacheModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Helpers shared by the tests: the backend stand-in, the main looper, Room off the main thread. */
object TestSupport {
    /**
     * Started lazily on first access and then shared by every test in the JVM, so the tokens,
     * records and uploads it holds carry over unless a test clears them.
     */
    val server: BackendServer by lazy { BackendServer().start() }

    fun idle(millis: Long = 0) {
        // idleFor runs every main-looper task due within millis of looper time; with the default
        // of 0 it runs only the tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Runs the main looper until the condition holds (background threads and HTTP included). */
    fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        // The deadline uses the wall clock, not looper time, because the background threads and
        // sockets being waited on progress in real time.
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            // The condition is checked before each round, so one that is already true returns at
            // once. After the deadline this throws IllegalStateException with the timeout in its
            // message.
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Runs block on a new thread and joins it, so Room does not see a main-thread query. Any
     * exception is captured by runCatching and rethrown on the caller's thread, and join makes the
     * assigned result visible here.
     */
    fun <T> offMain(block: () -> T): T {
        var result: Result<T>? = null
        val thread = Thread { result = runCatching(block) }
        thread.start()
        thread.join()
        return result!!.getOrThrow()
    }

    fun insertCache(bean: RunningCacheBean): Long = offMain { RunningCacheModel.getInstance().insertRunningCache(bean) }

    /**
     * The suspend query runs under runBlocking on the IO dispatcher; a null list from the model
     * comes back as an empty list.
     */
    fun queryCache(status: Int, userId: String): List<RunningCacheBean> =
        runBlocking(Dispatchers.IO) { RunningCacheModel.getInstance().queryRunningCacheList(status, userId) ?: emptyList() }

    /** The user as the mini program sends it, signed in at the backend stand-in. */
    fun userInfo(id: String = "u1"): Map<String, Any?> = server.issueTokens(id) + mapOf(
        "id" to id, "realName" to "张三", "nickName" to "", "weight" to 60.0, "paceRange" to 0.8, "semesterId" to "s1"
    )

    /**
     * extra is added last, so its keys replace the defaults; for example, mapOf("fixedPointOrder"
     * to 2) turns the 0 into 2.
     */
    fun runRule(extra: Map<String, Any?> = emptyMap()): Map<String, Any?> = mapOf(
        "limitationsGoalsSexInfoId" to "rule1", "scoringType" to 1,
        "averageCadenceEnd" to 250, "averageCadenceStart" to 100,
        "averageSpeedEnd" to 900_000L, "averageSpeedStart" to 180_000L,
        "dailyMileage" to 10, "weeklyMileage" to 30, "totalWeekMileage" to 0, "totalDayMileage" to 0,
        "effectiveMileageStart" to 0.1, "effectiveMileageEnd" to 5, "effectiveParagraphMileage" to 1,
        "freePattern" to 1, "fixedPointPattern" to 0, "fixedPointNumber" to 0, "fixedPointOrder" to 0,
        "fixedPointPercentage" to 20, "scopePattern" to 1, "scopePercentage" to 20
    ) + extra

    /**
     * baseUrl points at the shared server, so requests made by the code under test reach the same
     * instance that issued the user's tokens.
     */
    fun runJson(type: String, user: Map<String, Any?>, data: Map<String, Any?>? = runRule()): String = Gson().toJson(
        mapOf("page" to "sports", "type" to type, "userInfo" to user, "baseUrl" to server.url,
            "authType" to "Bearer", "data" to data)
    )
}
