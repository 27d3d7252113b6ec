/*
 * Service that drives one run. startLocation passes the run settings as extras, and onStartCommand
 * begins a run only when none is active. From then on a high-accuracy location client, the step
 * sensor and a one-second main-thread tick all update one shared RunRealTimeInfo: fixes add
 * distance, split into effective and invalid by the fence polygon, steps add to a base count, and
 * ticks advance run time and the countdown. After each update the server rules for the run type
 * are rechecked, progress is saved to the cache on one background thread, and a local broadcast
 * announces the change. Run state lives in the companion, so screens read it statically, and
 * callers must set the rule condition, polygon and points before starting.
 */
package com.mirafen.runningModule.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Polygon
import com.google.gson.Gson
import com.mirafen.commonModule.application.CommonApplication
import com.mirafen.commonModule.sensor.StepSensorHelper
import com.mirafen.commonModule.util.LogUtil
import com.mirafen.commonModule.util.TimeUtil
import com.mirafen.runningModule.bean.RunRealTimeInfo
import com.mirafen.runningModule.bean.db.RunningCacheBean
import com.mirafen.runningModule.model.RunningCacheModel
import com.mirafen.runningModule.rule.FreeRunRuleHelper
import com.mirafen.runningModule.rule.PointRunRuleHelper
import com.mirafen.runningModule.rule.RangeRunRuleHelper
import com.mirafen.runningModule.rule.RunRuleResultInfo
import com.mirafen.runningModule.rule.ServerRuleCondition
import com.mirafen.runningModule.utils.CalculationUtils
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.concurrent.Executors

/**
 * 跑步定位前台服务：定位、计步、计时、围栏、打卡点、规则与 Room 缓存
 */
internal class LocationService : LocationForceGroundService(), AMapLocationListener, StepSensorHelper.StepCallback {

    /**
     * State is kept here instead of on the service instance, so screens can read it through the
     * static getters.
     */
    companion object {
        private const val TAG = "LocationService"
        private const val ACTION_PREFIX = "com.mirafen.runningModule.LocationService."
        /**
         * The intents sent carry no extras; receivers fetch new values through the getters below.
         */
        const val ACTION_LOCATION_CHANGED = ACTION_PREFIX + "onLocationChanged"
        const val ACTION_COUNT_TIMER = ACTION_PREFIX + "onCountTimer"
        const val ACTION_RULES = ACTION_PREFIX + "rules"
        /**
         * PAUSE and GOON are received, not sent, by this service; see pauseReceiver.
         */
        const val ACTION_PAUSE = ACTION_PREFIX + "pause"
        const val ACTION_GOON = ACTION_PREFIX + "goon"

        private const val KEY_RUN_TYPE = "KEY_RUN_TYPE"
        private const val KEY_TOTAL_COUNT_DOWN_TIME = "KEY_TOTAL_COUNT_DOWN_TIME"
        private const val KEY_POINT_RUN_FLAGS = "KEY_POINT_RUN_FLAGS"
        private const val KEY_USER_ID = "KEY_USER_ID"

        /** 到达打卡点的距离（米） */
        private const val SIGN_POINT_RADIUS = 30f
        /** 固定顺序打卡 */
        private const val POINT_ORDER_FIXED = 2
        /**
         * One second: the tick period, the location request interval and the runtime added per
         * tick.
         */
        private const val TICK = 1000L

        /** 本次跑步对应的小程序 json，写入缓存 */
        var cacheCurUniServiceJson: String? = null
        /** 是否从缓存继续跑 */
        var cache = false
        /** 本次跑步的缓存记录；继续跑时由调用方传入 */
        var cacheRunningCacheBean: RunningCacheBean? = null
            /**
             * Renamed JVM accessors avoid a signature clash with getCacheRunningCacheBean below,
             * which has the default getter's JVM name.
             */
            @JvmName("assignCacheRunningCacheBean") set
            @JvmName("cacheRunningCacheBeanField") get
        var polygonRange: Polygon? = null
            /**
             * Same reason as above: setPolygonRange would otherwise clash with the default setter.
             */
            @JvmName("assignPolygonRange") set
        var pointLatLngArray: ArrayList<LatLng> = ArrayList()
        var pointSignIDArray: ArrayList<String> = ArrayList()
        /**
         * signPoints stops signing once this many points are signed.
         */
        var pointInitCount = 0
        var startTime = ""

        private var serRuleCondition: ServerRuleCondition? = null
        private var running = false
        private var runRealTimeInfo: RunRealTimeInfo? = null
        private var lastLatLng: LatLng? = null
        private var lastRules = ArrayList<RunRuleResultInfo>()
        private var timeCountDownStatus = 0

        /**
         * Only requests the start; the run begins in onStartCommand, and the call is ignored while
         * a run is active.
         */
        fun startLocation(
            context: Context,
            runType: Int,
            totalCountDownTime: Long,
            appName: String,
            iconResId: Int,
            pointRunFlags: Int,
            userId: String
        ) {
            val intent = Intent(context, LocationService::class.java)
                .putExtra(KEY_APP_NAME, appName)
                .putExtra(KEY_APP_ICON_RES_ID, iconResId)
                .putExtra(KEY_RUN_TYPE, runType)
                .putExtra(KEY_TOTAL_COUNT_DOWN_TIME, totalCountDownTime)
                .putExtra(KEY_POINT_RUN_FLAGS, pointRunFlags)
                .putExtra(KEY_USER_ID, userId)
            context.startService(intent)
        }

        fun stopLocation(context: Context) {
            context.stopService(Intent(context, LocationService::class.java))
        }

        fun isRunning() = running

        fun setSerRuleCondition(serRuleCondition: ServerRuleCondition?) {
            this.serRuleCondition = serRuleCondition
        }

        fun setPolygonRange(polygon: Polygon?) {
            polygonRange = polygon
        }

        fun getRunRealTimeInfo() = runRealTimeInfo

        fun getLastLatLng() = lastLatLng

        fun getLastRules() = lastRules

        /** 0：倒计时中，1：倒计时结束 */
        fun getTimeCountDownStatus() = timeCountDownStatus

        /**
         * Zero when no run has started.
         */
        fun getMillisUntilFinishTime() = runRealTimeInfo?.millisUntilFinishTime ?: 0L

        fun getRuntimeMillis() = runRealTimeInfo?.runtimeMillis ?: 0L

        fun getCacheRunningCacheBean() = cacheRunningCacheBean
    }

    /**
     * Main looper, so the tick and the broadcasts it sends run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One thread applies cache writes in submission order, so an older snapshot cannot land after
     * a newer one.
     */
    private val dbExecutor = Executors.newSingleThreadExecutor()
    private var locationClient: AMapLocationClient? = null
    private var stepSensorHelper: StepSensorHelper? = null
    private var isPause = false
    private var pointRunFlags = 0
    /**
     * Steps restored from a resumed run; sensor counts are added on top, e.g. 1200 cached plus 30
     * sensed gives 1230.
     */
    private var baseStepCount = BigDecimal.ZERO
    /**
     * Timestamp of the last accepted fix in milliseconds; 0 means no fix since start or resume.
     */
    private var lastFixTime = 0L
    private var freeRunRuleHelper: FreeRunRuleHelper? = null
    private var rangeRunRuleHelper: RangeRunRuleHelper? = null
    private var pointRunRuleHelper: PointRunRuleHelper? = null

    /**
     * Any action other than PAUSE counts as a resume.
     */
    private val pauseReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            isPause = intent.action == ACTION_PAUSE
            if (!isPause) {
                // 暂停期间的移动不计入距离
                lastLatLng = null
                lastFixTime = 0L
            }
            // Progress is saved on every pause and resume.
            saveCache()
        }
    }

    /**
     * Fires once per second; while paused only the end check and broadcast run, so runtime and
     * countdown stand still.
     */
    private val tickRunnable = object : Runnable {
        override fun run() {
            // No info means no run, and returning here also ends the rescheduling chain.
            val info = runRealTimeInfo ?: return
            if (!isPause) {
                info.runtimeMillis += TICK
                // Example: a 600000 ms countdown reads 599000 after the first unpaused tick.
                info.millisUntilFinishTime -= TICK
                info.averagePace = CalculationUtils.calculationAveragePace(info.gpsTotalDistance, info.runtimeMillis)
                info.stepMinute = CalculationUtils.calculationStepMinute(info.stepCount, info.runtimeMillis)
                checkRules(info)
            }
            // At zero or below the status becomes 1 and no further tick is posted, while location
            // updates go on; a countdown of 0 ends on the first tick at -1000.
            if (info.millisUntilFinishTime <= 0) {
                timeCountDownStatus = 1
                sendBroadcast(ACTION_COUNT_TIMER)
                return
            }
            sendBroadcast(ACTION_COUNT_TIMER)
            handler.postDelayed(this, TICK)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // super runs first so the base service still handles the start and supplies the return
        // value.
        val result = super.onStartCommand(intent, flags, startId)
        // The run-type extra marks a real start; a restart without it, or a second start during a
        // run, skips startRun.
        if (!running && intent != null && intent.hasExtra(KEY_RUN_TYPE)) {
            startRun(intent)
        }
        // 闹钟重新拉起服务时，确保定位仍在进行
        locationClient?.startLocation()
        return result
    }

    private fun startRun(intent: Intent) {
        running = true
        timeCountDownStatus = 0
        isPause = false
        lastLatLng = null
        lastRules = ArrayList()
        val runType = intent.getIntExtra(KEY_RUN_TYPE, 0)
        pointRunFlags = intent.getIntExtra(KEY_POINT_RUN_FLAGS, 0)
        val cachedInfo = cacheRunningCacheBean?.runRealTimeInfo
        // On resume the lists are copied into new ArrayLists, so appends during this run do not
        // change the lists inside the cached bean's info.
        val info = if (cache && cachedInfo != null) {
            cachedInfo.copy(signPointIndexArray = ArrayList(cachedInfo.signPointIndexArray ?: arrayListOf()),
                signPointIdArray = ArrayList(cachedInfo.signPointIdArray ?: arrayListOf()),
                latLngList = ArrayList(cachedInfo.latLngList))
        } else {
            // A fresh run gets a new cache bean with no id, so the first saveCache inserts it.
            cacheRunningCacheBean = RunningCacheBean(
                userId = intent.getStringExtra(KEY_USER_ID),
                uniRunRespJson = cacheCurUniServiceJson
            )
            // A fresh run begins with zero counts and distances, empty lists and the current
            // wall-clock time as its start time.
            RunRealTimeInfo(
                runType, intent.getLongExtra(KEY_TOTAL_COUNT_DOWN_TIME, 0L), 0, 0, BigDecimal.ZERO, 0,
                BigDecimal.ZERO, 0, BigDecimal.ZERO, true, BigDecimal.ZERO, BigDecimal.ZERO,
                arrayListOf(), arrayListOf(), arrayListOf(),
                TimeUtil.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")
            )
        }
        // Reset so the next start is fresh unless a caller sets cache again.
        cache = false
        runRealTimeInfo = info
        startTime = info.startTime ?: ""
        // Sensor counts are added to this restored total in onStepDetectorCallback.
        baseStepCount = info.stepCount
        // Helpers are built only if a rule condition was set before starting; without one
        // checkRules returns early for the whole run.
        serRuleCondition?.let {
            freeRunRuleHelper = FreeRunRuleHelper(it)
            rangeRunRuleHelper = RangeRunRuleHelper(it)
            pointRunRuleHelper = PointRunRuleHelper(it)
        }
        // The first save happens before any listener starts.
        saveCache()

        val filter = IntentFilter(ACTION_PAUSE)
        filter.addAction(ACTION_GOON)
        // Registered only here, which is why onDestroy unregisters only when running is true.
        CommonApplication.localBroadcastManager.registerReceiver(pauseReceiver, filter)
        stepSensorHelper = StepSensorHelper(this).also {
            it.setStepCallback(this)
            it.registerSensorListener()
        }
        locationClient = AMapLocationClient(this).also {
            val option = AMapLocationClientOption()
            option.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
            option.interval = TICK
            it.setLocationOption(option)
            it.setLocationListener(this)
            it.startLocation()
        }
        // The first tick comes one second after the start.
        handler.postDelayed(tickRunnable, TICK)
    }

    override fun onStepDetectorCallback(stepDetectorCount: BigDecimal) {
        // Assigns instead of adding, so the callback value is treated as a total since
        // registration.
        runRealTimeInfo?.stepCount = baseStepCount.add(stepDetectorCount)
    }

    override fun onLocationChanged(location: AMapLocation?) {
        val info = runRealTimeInfo ?: return
        // Failed fixes and fixes during a pause are dropped, so they add neither distance nor a
        // track point.
        if (location == null || location.errorCode != 0 || isPause) return
        val latLng = LatLng(location.latitude, location.longitude)
        val last = lastLatLng
        if (last != null) {
            val meters = AMapUtils.calculateLineDistance(last, latLng)
            // Metres to kilometres at six decimals, e.g. 25 m gives 0.025000.
            val km = BigDecimal(meters.toDouble()).divide(BigDecimal(1000), 6, RoundingMode.HALF_UP)
            info.gpsTotalDistance = info.gpsTotalDistance.add(km)
            val seconds = (location.time - lastFixTime) / 1000.0
            // Prefers the speed the fix reports; otherwise distance over time, e.g. 25 m in 5 s
            // gives 5.0000; with no elapsed time the previous speed is kept.
            info.realTimeSpeed = when {
                location.speed > 0 -> BigDecimal(location.speed.toDouble())
                seconds > 0 -> BigDecimal(meters / seconds).setScale(4, RoundingMode.HALF_UP)
                else -> info.realTimeSpeed
            }
            info.realTimePace = CalculationUtils.calculationRealTimePace(info.realTimeSpeed)
            // Free runs (type 0) never recheck the fence, so their isFence keeps its starting
            // value; without a polygon the point counts as outside.
            if (info.runType != 0) {
                info.isFence = polygonRange?.contains(latLng) ?: false
            }
            // Each segment's distance goes to effective or invalid according to the fence state at
            // its end point.
            if (info.isFence) {
                info.effectiveDistance = info.effectiveDistance.add(km)
            } else {
                info.invalidDistance = info.invalidDistance.add(km)
            }
        } else if (info.runType != 0) {
            info.isFence = polygonRange?.contains(latLng) ?: false
        }
        lastLatLng = latLng
        lastFixTime = location.time
        info.latLngList.add(latLng)
        // Only point runs (type 2) sign points.
        if (info.runType == 2) signPoints(info, latLng)
        // Recomputed here as well because the distance has just changed.
        info.averagePace = CalculationUtils.calculationAveragePace(info.gpsTotalDistance, info.runtimeMillis)
        checkRules(info)
        saveCache()
        sendBroadcast(ACTION_LOCATION_CHANGED)
    }

    /**
     * 打卡：到达未打卡的点位即记录其下标与 ID；固定顺序时只能打下一个点
     */
    private fun signPoints(info: RunRealTimeInfo, latLng: LatLng) {
        // Creates missing lists on info itself, so later saves include them.
        val indexArray = info.signPointIndexArray ?: ArrayList<String>().also { info.signPointIndexArray = it }
        val idArray = info.signPointIdArray ?: ArrayList<String>().also { info.signPointIdArray = it }
        for (index in pointLatLngArray.indices) {
            // Stops once pointInitCount points are signed.
            if (indexArray.size >= pointInitCount) return
            if (indexArray.contains(index.toString())) continue
            // In fixed order only the point whose index equals the number signed so far may be
            // taken, e.g. with 0 and 1 signed only point 2 is checked; the loop returns at the
            // first unsigned index that differs.
            if (pointRunFlags == POINT_ORDER_FIXED && index != indexArray.size) return
            // Signed when within 30 m; several points can be signed on one fix if they are all
            // close.
            if (AMapUtils.calculateLineDistance(latLng, pointLatLngArray[index]) <= SIGN_POINT_RADIUS) {
                indexArray.add(index.toString())
                // A missing ID still adds an entry, so both lists keep the same length.
                idArray.add(pointSignIDArray.getOrElse(index) { "" })
            }
        }
    }

    /**
     * Picks the helper by run type (0 free, 1 range, any other point) and acts only when the
     * result differs from lastRules.
     */
    private fun checkRules(info: RunRealTimeInfo) {
        if (serRuleCondition == null) return
        val rules = try {
            when (info.runType) {
                0 -> freeRunRuleHelper?.getFreeRunRules(info)
                1 -> rangeRunRuleHelper?.getRangeRunRules(info)
                else -> pointRunRuleHelper?.getPointRunRules(info)
            }
        } catch (e: Exception) {
            LogUtil.e(TAG, "checkRules() -> ex = ${e.message}")
            null
        } ?: return
        val newRules = CalculationUtils.getDiffResultList(rules, lastRules)
        // Both diff directions are checked; a non-empty result either way counts as a change.
        val changed = newRules.isNotEmpty() || CalculationUtils.getDiffResultList(lastRules, rules).isNotEmpty()
        if (!changed) return
        lastRules = rules
        if (newRules.isNotEmpty()) {
            // Only the first new result's media resource is played.
            startService(Intent(this, RuleMediaVibratorService::class.java)
                .putExtra(RuleMediaVibratorService.KEY_MEDIA_RES_ID, newRules[0].mediaResId))
        }
        // Sent after lastRules is updated, so receivers calling getLastRules see the new list.
        sendBroadcast(ACTION_RULES)
    }

    /**
     * 把当前进度写入 Room（状态 0：跑步中）
     */
    private fun saveCache() {
        // Does nothing until startRun has created both the bean and the info.
        val bean = cacheRunningCacheBean ?: return
        val info = runRealTimeInfo ?: return
        // JSON is built on the calling thread so it captures this moment, while info itself is
        // shared and may change before the write runs.
        val json = Gson().toJson(info)
        dbExecutor.execute {
            try {
                synchronized(bean) {
                    bean.runProcessJson = json
                    bean.runRealTimeInfo = info
                    // A null id means no row yet; storing the returned id makes later saves update
                    // the same row.
                    if (bean.id == null) {
                        bean.id = RunningCacheModel.getInstance().insertRunningCache(bean)
                    } else {
                        RunningCacheModel.getInstance().updateCache(bean)
                    }
                }
            } catch (e: Exception) {
                // Failures are only logged; the next save writes the full state again.
                LogUtil.e(TAG, "saveCache() -> ex = ${e.message}")
            }
        }
    }

    private fun sendBroadcast(action: String) {
        CommonApplication.localBroadcastManager.sendBroadcast(Intent(action))
    }

    override fun onDestroy() {
        // Stops the tick, location client and sensor before the shared flags are reset.
        handler.removeCallbacks(tickRunnable)
        locationClient?.stopLocation()
        locationClient?.onDestroy()
        locationClient = null
        stepSensorHelper?.unRegisterSensorListener()
        if (running) {
            CommonApplication.localBroadcastManager.unregisterReceiver(pauseReceiver)
        }
        // Clearing running lets a later start run startRun again; other companion values such as
        // runRealTimeInfo stay readable.
        running = false
        // shutdown lets queued saves finish but accepts no new ones.
        dbExecutor.shutdown()
        super.onDestroy()
    }
}
