/*
 * Runs one running session on an AMap map: it gets permissions, plays a short start countdown,
 * then starts LocationService and a GPS status feed. While the run goes on, it reacts to
 * LocationService broadcasts by moving the position markers, extending the track line and passing
 * figures to the subclass hooks. When the run ends, it stops the service, freezes the map on the
 * whole track and shows the results. It then uploads a request built by RunningViewModel, retrying
 * it automatically up to two times. State moves one way: the permission gates come first, then the
 * mask countdown, then location tracking, then resultOver, after which isOver keeps tracking from
 * starting again.
 */
package com.mirafen.zz.activity.student

import android.Manifest
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.AlarmManager
import android.app.Dialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.PersistableBundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.adam.gpsstatus.GpsStatusProxy
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.Projection
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.PolylineOptions
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.mirafen.commonModule.broadcast.CustomBroadCastReceiver
import com.mirafen.commonModule.dialog.CommonDialog
import com.mirafen.commonModule.ext.isServiceRunning
import com.mirafen.commonModule.module.LoadState
import com.mirafen.commonModule.util.LogUtil
import com.mirafen.commonModule.util.TimeUtil
import com.mirafen.commonModule.widget.drawerlayout.DrawerLayout
import com.mirafen.runningModule.bean.RunRealTimeInfo
import com.mirafen.runningModule.bean.UniUserInfoBean
import com.mirafen.runningModule.bean.req.UploadRunInfoReqVo
import com.mirafen.runningModule.rule.RunRuleResultInfo
import com.mirafen.runningModule.rule.ServerRuleCondition
import com.mirafen.runningModule.service.LocationService
import com.mirafen.runningModule.utils.CalculationUtils
import com.mirafen.zz.R
import com.mirafen.zz.activity.BaseUniversityActivity
import com.mirafen.zz.activity.student.viewmodel.RunningViewModel
import com.mirafen.zz.contants.RunTypeEnum
import com.mirafen.zz.ext.getAppName
import com.mirafen.zz.sensor.AmapOrientationSensorHelper

import java.math.BigDecimal
import java.util.ArrayList

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

/**
 * Subclasses supply the layout and the live views through the abstract hooks. This class drives
 * the lifecycle, the map and the upload, and receives LocationService broadcasts through
 * onReceive.
 */
abstract class RunningActivity : BaseUniversityActivity<RunningViewModel>(), CustomBroadCastReceiver.MyBroadCastReceiver {

    companion object {
        private const val TAG = "RunningActivity"
        /**
         * Zoom used when the camera first centres on the runner at the first location fix.
         */
        private const val AMAP_LATLNG_ZOOM = 19F
        /**
         * Zoom the camera steps out to at the end of a run, just before the camera is fitted to
         * the whole track.
         */
        private const val AMAP_LATLNG_ZOOM_SMALL = 12F
        private const val REQUEST_PERMISSION = 1001
        /**
         * Activity recognition permission string checked on devices below Android Q.
         */
        private const val PERMISSION_ACTIVITY_RECOGNITION =
            "com.google.android.gms.permission.ACTIVITY_RECOGNITION"
        private const val PERMISSION_ACCESS_BACKGROUND_LOCATION =
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        /**
         * Platform activity recognition permission checked on Android Q and later.
         */
        private const val PERMISSION_ACTIVITY_RECOGNITION_Q =
            Manifest.permission.ACTIVITY_RECOGNITION
        /**
         * 7,200,000 ms is two hours.
         */
        const val COUNTDOWN_TIME = 7200000L
        const val LONG_CLICK_TIME = 2000L
        /**
         * Length of the start mask countdown in milliseconds; the timer ticks once a second.
         */
        private const val BOOT_TIME = 4000L
        /**
         * Dialog flags that choose the message and the confirm action in showCustomDialog.
         */
        private const val DIALOG_SAVE_FLAG = 0
        private const val DIALOG_NO_SAVE_FLAG = 1
        /**
         * Action of the repeating alarm broadcast, which AlarmReceiver turns into a
         * LocationService start command.
         */
        private const val ACTION_ALARM_LOC = "ACTION_ALARM_LOC"
    }

    /**
     * Passed to LocationService and mapped through RunTypeEnum to the title shown on the result
     * screen.
     */
    var runType = 0//跑步类型
    lateinit var aMap: AMap
    lateinit var userInfoBean: UniUserInfoBean
    private lateinit var locationMarker: Marker
    private lateinit var locationArrowMarker: Marker
    private var projection: Projection? = null
    private var amapOrientationSensorHelper: AmapOrientationSensorHelper? = null
    /**
     * All five must be granted before any other gate in checkPermission is tried.
     */
    private val permissionArray = arrayOf(
        ACCESS_COARSE_LOCATION,
        ACCESS_FINE_LOCATION,
        WRITE_EXTERNAL_STORAGE,
        READ_EXTERNAL_STORAGE,
        READ_PHONE_STATE
    )
    /**
     * Read from the intent and may be null. It is handed to LocationService and to every
     * CalculationUtils rule check.
     */
    var serRuleCondition: ServerRuleCondition? = null
    /**
     * Passed to LocationService when tracking starts, and formatted as HH:mm:ss into tv_time by
     * over().
     */
    var totalCountDownTime = 0L
    /**
     * Overwritten in over() with the total distance in kilometres worked out from GPS distance and
     * step-based pace distance.
     */
    var totalDistance: BigDecimal = BigDecimal.ZERO
    private var dialog: CommonDialog? = null
    /**
     * Set by resultOver. Once true, checkPermission never restarts tracking, and the back key is
     * allowed to leave.
     */
    private var isOver = false
    /**
     * Stamped in resultOver and used as the default end time of the upload request.
     */
    private var endTime = ""
    var pointRunFlags = 0
    private var maskCountDownTimer: CountDownTimer? = null
    /**
     * False until the start mask countdown finishes. Until then checkPermission shows the mask
     * instead of starting tracking.
     */
    private var isShowMarkDialogOver = false
    private var permissionRequested = false
    /**
     * Built on first use and then reused, so repeated resumes do not stack copies of the dialog.
     */
    private lateinit var locationBackPermDialog: CommonDialog
    private lateinit var activityRecordPermDialog: CommonDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model and its observers are set up before initData, so subclass code in
        // initBaseData can already use mViewModel.
        initVM()
        initData()
        // LocationService publishes updates as these three broadcasts; onReceive handles each of
        // them.
        registerMyReceiver(
            LocationService.ACTION_LOCATION_CHANGED,
            LocationService.ACTION_COUNT_TIMER,
            LocationService.ACTION_RULES
        )

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // userInfoBean is lateinit, so the check avoids an exception when saving before initData
        // has run.
        if (::userInfoBean.isInitialized) {
            outState.putParcelable("userInfo", userInfoBean)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onRestoreInstanceState(savedInstanceState, persistentState)
        // savedInstanceState must hold userInfo; the !! throws when the bundle is null or the key
        // is missing.
        userInfoBean = savedInstanceState?.getParcelable<UniUserInfoBean>("userInfo")!!
    }

    private fun initData() {
        // The rule condition is optional, but userInfo is required: the !! on the next line throws
        // when the extra is absent.
        serRuleCondition = intent.getParcelableExtra("serRuleCondition")
        userInfoBean = intent.getParcelableExtra<UniUserInfoBean>("userInfo")!!
        // Subclass hook that runs once the intent data is in place.
        initBaseData()
    }

    abstract fun initBaseData()

    /**
     * Called on every location broadcast with the sign-point indexes of the current run, after the
     * track line has been drawn.
     */
    abstract fun drawAMapOther(signList: ArrayList<String>?)

    /**
     * Both arguments are HH:mm:ss strings: the time left on the service countdown and the elapsed
     * run time.
     */
    abstract fun showCountDownTimer(time: String, runtime: String)

    /**
     * Called on every location broadcast, after the position markers have been updated.
     */
    abstract fun showRunRealInfoView(runRealTimeInfo: RunRealTimeInfo)

    abstract fun pause()

    /**
     * Called when the user chooses to keep running from the end-run dialog or from the
     * invalid-reason dialog.
     */
    abstract fun goon()

    /**
     * Called with the latest rule results each time LocationService sends ACTION_RULES.
     */
    abstract fun showRuleView(rules: ArrayList<RunRuleResultInfo>)


    private fun initVM() {
        initViewModel(RunningViewModel::class.java, true)
        // The view model gets this activity in init before any LiveData is observed.
        mViewModel.init(this)
        observeLiveData()
    }

    private fun observeLiveData() {
        // Loading shows a spinner with its message. Success marks the upload done. Any other state
        // counts as a failure and goes through the retry logic in uploadFail.
        mViewModel.loadState.observe(this, Observer {
            when (it) {
                is LoadState.Loading -> {
                    showLoadingView(it.msg)
                }
                is LoadState.Success -> {
                    dismissLoadingView()
                    uploadSuccess()
                }
                else -> {
                    dismissLoadingView()
                    uploadFail()
                }
            }
        })

        // An error emission also counts as a failed upload and goes through the same retry path as
        // a non-success load state.
        mViewModel.error.observe(this) {
            dismissLoadingView()
            uploadFail()
        }

    }


    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)
        outState.putBoolean("isShowMarkDialogOver", isShowMarkDialogOver)
    }


    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // When the key is missing the default is true, so a restored screen goes straight to
        // tracking without replaying the mask.
        isShowMarkDialogOver = savedInstanceState.getBoolean("isShowMarkDialogOver", true)
    }

    override fun onResume() {
        super.onResume()
        //检查权限
        checkPermission()
    }

    override fun onDestroy() {
        // The dialog is dismissed first so it is not left attached to a finishing window, then the
        // view model is released, then every tracking resource.
        dialog?.dismiss()
        mViewModel.onDestroy()
        releaseRes()
        super.onDestroy()
    }

    /**
     * Stops the service, cancels the 15 s alarm and its receiver, drops the broadcast
     * registration, and stops the mask timer, the orientation sensor and the GPS listener.
     */
    private fun releaseRes() {
        stopLocation()
        stopAlarmLoc()
        unregisterMyReceiver()
        maskCountDownTimer?.cancel()
        amapOrientationSensorHelper?.unRegisterSensorListener()
        // Any exception from removing the GPS listener is only logged, so the remaining cleanup
        // steps still run.
        try {
            locationManager?.removeUpdates(gpsStatusListener)
        } catch (e: Exception) {
            LogUtil.d(TAG, "ex -> " + e.message)
        }
        gpsStatusProxy?.unRegister()
    }


    /**
     * Gates run in a fixed order: run not over, normal permissions, background location, mask
     * countdown, then GPS and location. Each early return waits to be re-entered by onResume, by
     * the permission callback or by the end of the mask timer.
     */
    private fun checkPermission() {
        if (isOver) return
        if (!checkNormalPermission()) {
            // Asked once per screen, so a denial does not bring the request back on every resume.
            if (!permissionRequested) {
                permissionRequested = true
                ActivityCompat.requestPermissions(this, permissionArray, REQUEST_PERMISSION)
            }
            return
        }
        // Only a missing background location permission stops the flow here; activity recognition
        // only triggers a toast.
        if (!checkSettingsPermission()) {
            return
        }
        // Until the mask countdown has finished, tracking is not started; the timer's onFinish
        // calls checkPermission again.
        if (!isShowMarkDialogOver) {
            //开始倒计时遮罩
            startMaskCountTimeDown()
            return
        }
        //GPS
        initGpsSignal()
        //定位
        startLocation()
    }

    // 检查普通权限
    private fun checkNormalPermission() = EasyPermissions.hasPermissions(this, *permissionArray)

    // 检查设置权限
    private fun checkSettingsPermission(): Boolean {
        // A missing background location permission shows the settings dialog and returns false. A
        // missing activity recognition permission only shows a long toast and still returns true.
        if (!checkBackLocPermission()) {
            showBackLocPermDialog()
            return false
        }
        if (!checkActivityRecognitionPermission()) {
            Toast.makeText(
                this,
                getAppName() + "需要您授权读取运动信息。方法：在[权限管理]里找到[获取身体运动信息]，选择[允许]",
                Toast.LENGTH_LONG
            ).show()
        }
        return true
    }

    // 检查后台定位权限
    private fun checkBackLocPermission() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        /**
         * Below Android Q there is no separate background location permission, so the check
         * passes.
         */
        EasyPermissions.hasPermissions(this, PERMISSION_ACCESS_BACKGROUND_LOCATION)
    else true

    // 检查活动识别权限
    private fun checkActivityRecognitionPermission() =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            /**
             * Android Q and later check the platform permission; older versions check the gms
             * activity recognition string.
             */
            EasyPermissions.hasPermissions(
                this,
                PERMISSION_ACTIVITY_RECOGNITION_Q
            ) else EasyPermissions.hasPermissions(this, PERMISSION_ACTIVITY_RECOGNITION)


    /**
     * EasyPermissions calls this once every permission of request REQUEST_PERMISSION is granted,
     * which re-enters the gate sequence.
     */
    @AfterPermissionGranted(REQUEST_PERMISSION)
    private fun permissionGrant() {
        checkPermission()
    }

    private fun startLocation() {
        //跑步service 服务是否在运行
        if (this.isServiceRunning(LocationService::class.java.name)) {
            return
        }
        // The rule condition is handed to the service statically before the start call, so the
        // service has it as soon as it starts.
        LocationService.setSerRuleCondition(serRuleCondition)
        LocationService.startLocation(
            this,
            runType,
            totalCountDownTime,
            getAppName(),
            R.mipmap.ic_launcher,
            pointRunFlags,
            userInfoBean.id!!
        )
    }

    private fun stopLocation() {
        LocationService.stopLocation(this)
    }

    /**
     * Each step is guarded because a run can end before the first fix has created the markers or
     * before the map was set up.
     */
    private fun overAMapOp() {
        //关闭方向传感器
        amapOrientationSensorHelper?.unRegisterSensorListener()
        //移除定位图标
        if (::locationMarker.isInitialized) {
            locationMarker.remove()
        }
        if (::locationArrowMarker.isInitialized) {
            locationArrowMarker.remove()
        }
        //绘制最终图
        if (::aMap.isInitialized) {
            val builder = LatLngBounds.builder()
            // Every recorded track point is added to the bounds, so the final camera shows the
            // whole route.
            LocationService.getRunRealTimeInfo()?.latLngList?.forEach {
                builder.include(it)
            }
            aMap.uiSettings.setAllGesturesEnabled(false)
            // Steps out to zoom level AMAP_LATLNG_ZOOM_SMALL, then frames every track point with
            // 15 px of padding. Gestures are disabled so the final view stays fixed.
            aMap.moveCamera(
                CameraUpdateFactory.zoomTo(
                    AMAP_LATLNG_ZOOM_SMALL
                )
            )
            aMap.animateCamera(
                CameraUpdateFactory.newLatLngBounds(
                    builder.build(),
                    15
                )
            )
        }
    }

    private var gpsStatusProxy: GpsStatusProxy? = null
    private var locationManager: LocationManager? = null

    private fun initGpsSignal() {
        try {
            // The non-null proxy marks setup as done, so repeated calls from checkPermission
            // register only once.
            if (gpsStatusProxy != null) return
            locationManager =
                getSystemService(Context.LOCATION_SERVICE) as LocationManager
            gpsStatusProxy = GpsStatusProxy.getInstance(applicationContext)
            gpsStatusProxy?.register()
            // Asks for GPS fixes at most every 1000 ms and 1 m. Each fix goes to the status proxy;
            // the run's own location comes from LocationService. Any exception here, such as a
            // missing permission, is only logged.
            locationManager?.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                1000,
                1f,
                gpsStatusListener
            )
        } catch (e: Exception) {
            LogUtil.d(TAG, "ex -> " + e.message)
        }
    }

    /**
     * Only onLocationChanged does work, forwarding each GPS fix to the proxy; the other callbacks
     * are empty.
     */
    private val gpsStatusListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            gpsStatusProxy?.notifyLocation(location)
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    /**
     * For subclasses to call once their layout holds R.id.mapview. It takes the map only once and
     * hides AMap's own location and zoom buttons.
     */
    fun setupAMap() {
        if (!::aMap.isInitialized) {
            this.aMap = findViewById<MapView>(R.id.mapview).map
        }
        aMap.uiSettings.isMyLocationButtonEnabled = false
        aMap.uiSettings.isZoomControlsEnabled = false
    }

    fun clickNavLocation() {
        // Returns without moving when the service has no location yet; otherwise it pans the
        // camera to that point.
        val position = LocationService.getLastLatLng() ?: return
        aMap.animateCamera(CameraUpdateFactory.changeLatLng(position), myLocCancelCallback)
    }

    private fun startSensorMarker() {
        // The helper is created once and reused when tracking starts again.
        if (amapOrientationSensorHelper == null) amapOrientationSensorHelper =
            AmapOrientationSensorHelper(this)

        amapOrientationSensorHelper?.registerSensorListener()

        // Needs locationArrowMarker to be assigned already; only addLocationMarker calls this,
        // right after creating the marker.
        amapOrientationSensorHelper?.setCurrentMarker(locationArrowMarker)
    }

    private fun addLocationMarker(latLng: LatLng) {
        // locationMarker doubles as the first-fix flag. The first fix creates both markers at the
        // same point, arrow first, zooms in, starts the sensor and the 15 s alarm; every later fix
        // animates instead.
        if (!::locationMarker.isInitialized) {
            locationArrowMarker = aMap.addMarker(
                MarkerOptions().position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_location_arrow))
                    .anchor(0.5F, 0.5F)
            )
            locationMarker = aMap.addMarker(
                MarkerOptions().position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_location_usericon))
                    .anchor(0.5F, 0.5F)
            )
            aMap.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    latLng,
                    AMAP_LATLNG_ZOOM
                )
            )
            // This must run after locationArrowMarker is assigned, because startSensorMarker reads
            // it.
            startSensorMarker()
            startAlarmLoc()
            return
        }
        startMoveLocationAndMap(latLng)
    }

    /**
     * Kept across calls so it builds up every point drawn so far.
     */
    private var polylineOptions: PolylineOptions? = null
    private fun drawLine(latLngList: ArrayList<LatLng>) {
        try {
            if (polylineOptions == null) polylineOptions = PolylineOptions()
            polylineOptions?.let {
                // Only the points beyond those already held are added. For example, 10 held and a
                // 13-point list gives subList(10, 13), which adds 3. A list shorter than the held
                // points makes subList throw, and the catch only logs it.
                val list = latLngList.subList(it.points.size, latLngList.size)
                it.addAll(list).width(15f).color(getColor(R.color.color_FC6C37))
                // A polyline is added on every call, each with the full accumulated point set.
                aMap.addPolyline(it)
            }
        } catch (e: Exception) {
            LogUtil.e(TAG, "ex = " + e.message)
        }
    }

    private fun startMoveLocationAndMap(latLng: LatLng) {
        if (projection == null) {
            projection = aMap.projection
        }
        // Both markers are pinned at their current screen pixel so they stay fixed while the
        // camera pans. The callback puts them back on geographic coordinates at the new fix.
        val markerLatLng = locationMarker.position
        val point = aMap.projection.toScreenLocation(markerLatLng)
        locationMarker.setPositionByPixels(point.x, point.y)
        locationArrowMarker.setPositionByPixels(point.x, point.y)
        // The target is stored before the animation starts so that both onFinish and onCancel can
        // place the markers.
        myLocCancelCallback.setTargetLatLng(latLng)
        aMap.animateCamera(
            CameraUpdateFactory.changeLatLng(latLng),
            myLocCancelCallback
        )
    }

    /**
     * Finish and cancel do the same thing, so even an interrupted pan leaves both markers at the
     * latest fix.
     */
    private val myLocCancelCallback = object : AMap.CancelableCallback {
        private var targetLatLng: LatLng? = null

        fun setTargetLatLng(latLng: LatLng) {
            targetLatLng = latLng
        }

        override fun onFinish() {
            if (targetLatLng != null) {
                locationMarker.position = targetLatLng
                locationArrowMarker.position = targetLatLng
            }
        }

        override fun onCancel() {
            if (targetLatLng != null) {
                locationMarker.position = targetLatLng
                locationArrowMarker.position = targetLatLng
            }
        }

    }

    override fun onReceive(intent: Intent) {
        when (intent.action) {
            LocationService.ACTION_LOCATION_CHANGED -> {
                // The service keeps its data statically. A broadcast that arrives before any data
                // exists is ignored.
                val realTimeInfo = LocationService.getRunRealTimeInfo() ?: return
                val lastLatLng = LocationService.getLastLatLng()
                lastLatLng?.let { addLocationMarker(it) }
                showRunRealInfoView(realTimeInfo)
                drawLine(realTimeInfo.latLngList)
                drawAMapOther(realTimeInfo.signPointIndexArray)
            }
            LocationService.ACTION_RULES -> {
                val rules = LocationService.getLastRules()
                showRuleView(rules)
            }
            LocationService.ACTION_COUNT_TIMER -> {
                // A status of 0 refreshes the two time strings. Any other value snapshots the
                // service data and ends the run.
                if (LocationService.getTimeCountDownStatus() == 0) {
                    val millisUntilFinishTime = LocationService.getMillisUntilFinishTime()
                    showCountDownTimer(
                        TimeUtil.format(
                            millisUntilFinishTime,
                            "HH:mm:ss"
                        ), TimeUtil.format(
                            LocationService.getRuntimeMillis(),
                            "HH:mm:ss"
                        )
                    )
                } else {
                    copyLocationServiceStaticData()
                    resultOver()
                }
            }
        }
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is always consumed during a run, and it only leaves the screen once the run is
        // over.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isOver)
                finishActivity()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }


    private var isUploadSuccess = false


    fun finishActivity() {
        when {
            // Leaves at once after a successful upload; otherwise it warns that the data will not
            // be saved.
            isUploadSuccess -> {
                finish()
            }
            else -> {
                showFinishDialog()
            }
        }
    }


    /**
     * Inner receiver registered at runtime. Each alarm calls startService, which sends another
     * start command to LocationService if it is already running.
     */
    inner class AlarmReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_ALARM_LOC -> {
                    context.startService(Intent(context, LocationService::class.java))
                }
            }
        }
    }

    /**
     * Its initialization also marks that alarmReceiver is registered, which stopAlarmLoc relies on
     * before unregistering.
     */
    private lateinit var locPendingIntent: PendingIntent
    private val alarmReceiver = AlarmReceiver()


    private fun startAlarmLoc() {
        if (!::locPendingIntent.isInitialized) {
            val intent = Intent(ACTION_ALARM_LOC)
            locPendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0)
            registerReceiver(alarmReceiver, IntentFilter(ACTION_ALARM_LOC))
        }
        val manager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val triggerAtTime: Long = System.currentTimeMillis()
        // RTC_WAKEUP fires first right away and then every 15,000 ms. Setting it again replaces
        // the previous alarm for the same PendingIntent.
        manager.setRepeating(
            AlarmManager.RTC_WAKEUP,
            triggerAtTime,
            15000L, //刷新间隔 15秒
            locPendingIntent
        )
    }

    private fun stopAlarmLoc() {
        // Nothing to cancel or unregister if tracking never reached a first fix.
        if (!::locPendingIntent.isInitialized) return
        val manager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        manager.cancel(locPendingIntent)
        unregisterReceiver(alarmReceiver)
    }

    /**
     * Shows the invalid-run reason. Its only button calls goon before closing.
     */
    private fun showUnEffectiveMsg(msg:String){
        dialog = CommonDialog(this).titleVisible(View.GONE)
            .contentMessage(msg)
            .leftButtonVisibility(View.GONE)
            .rightButton("我知道了", object : CommonDialog.OnRightClickListener {
                override fun onClick(dialog: Dialog) {
                    goon()
                    dialog.dismiss()
                }
            })
            .rightColorButton(ContextCompat.getColor(this, R.color.color_FF8640))
        dialog?.setCanceledOnTouchOutside(false)
        if (!isFinishing) dialog?.show()
    }

    private fun showCustomDialog(flag: Int) {
        dialog = CommonDialog(this).titleVisible(View.GONE)
            .contentMessage(if (flag == DIALOG_NO_SAVE_FLAG) "运动距离太短无法保存，是否继续跑步？" else "是否确认结束跑步")
            .leftButton("确认结束", object : CommonDialog.OnLeftClickListener {
                override fun onClick(dialog: Dialog) {
                    // For a too-short run the view model drops the run and deletes its cache, and
                    // finish runs in its callback. For the plain confirm flag the run is ended and
                    // uploaded.
                    if (flag == DIALOG_NO_SAVE_FLAG) {
                        mViewModel.giveUpRunningAndDeleteCache {
                            finish()
                        }
                    } else {
                        resultOver()
                    }
                    dialog.dismiss()
                }
            })
            .rightButton("继续跑步", object : CommonDialog.OnRightClickListener {
                override fun onClick(dialog: Dialog) {
                    this@RunningActivity.goon()
                    dialog.dismiss()
                }
            })
            .leftColorButton(ContextCompat.getColor(this, R.color.color_666666))
            .rightColorButton(ContextCompat.getColor(this, R.color.color_FF8640))
        dialog?.setCanceledOnTouchOutside(false)
        if (!isFinishing) dialog?.show()
    }

    /**
     * Shown when leaving after the run without a successful upload. "继续返回" finishes without
     * saving, and "取消" stays on the screen.
     */
    private fun showFinishDialog() {
        dialog = CommonDialog(this).titleVisible(View.GONE)
            .contentMessage("跑步数据上传失败，返回将不对跑步数据进行存储")
            .leftButton("取消", object : CommonDialog.OnLeftClickListener {
                override fun onClick(dialog: Dialog) {
                    dialog.dismiss()
                }
            })
            .rightButton("继续返回", object : CommonDialog.OnRightClickListener {
                override fun onClick(dialog: Dialog) {
                    finish()
                }
            })
            .leftColorButton(ContextCompat.getColor(this, R.color.color_666666))
            .rightColorButton(ContextCompat.getColor(this, R.color.color_FF8640))
        dialog?.setCanceledOnTouchOutside(false)
        if (!isFinishing) dialog?.show()
    }

    fun showOverDialog() {
        // The service data is snapshotted first so the distance check reads current figures.
        copyLocationServiceStaticData()
        if (mViewModel.getRunRealTimeInfo() == null) {
            showCustomDialog(DIALOG_NO_SAVE_FLAG)
            return
        }

        // gpsTotalDistance is in kilometres. For example, 0.15 km becomes 150 m, which is under
        // 200 and brings up the no-save dialog, while 0.2 km becomes exactly 200 and ends the run.
        val distanceMeters = mViewModel.getRunRealTimeInfo()!!.gpsTotalDistance.multiply(
            BigDecimal(
                1000
            )
        )

        //运动距离太短无法保存，是否继续跑步？
        if (distanceMeters >= BigDecimal(200)) {
            resultOver()
        } else {
            showCustomDialog(DIALOG_NO_SAVE_FLAG)
        }
    }

    private fun showBackLocPermDialog() {
        try {
            // Built once and reused. It is shown only when not already visible, and any exception
            // while showing it is swallowed.
            if (!::locationBackPermDialog.isInitialized) {
                locationBackPermDialog = CommonDialog(this).title("提示")
                    .contentMessage(getAppName() + "需要您授权读取定位信息。方法：在[权限管理]里找到[定位]，选择[允许]")
                    .leftButtonVisibility(View.GONE)
                    .rightButton("去授权", object : CommonDialog.OnRightClickListener {
                        override fun onClick(dialog: Dialog) {
                            gotoAppPermissionSettings()
                            dialog.dismiss()
                        }
                    })
                    .rightColorButton(ContextCompat.getColor(this, R.color.color_FC6C37))
                locationBackPermDialog.setCanceledOnTouchOutside(false)
            }
            if (!isFinishing && !locationBackPermDialog.isShowing) locationBackPermDialog.show()
        } catch (ignored: Exception) {
        }
    }

    private fun showActivityRecordPermDialog() {
        try {
            // Same build-once pattern as the background location dialog, with the activity
            // recognition message.
            if (!::activityRecordPermDialog.isInitialized) {
                activityRecordPermDialog = CommonDialog(this).title("提示")
                    .contentMessage(getAppName() + "需要您授权读取运动信息。方法：在[权限管理]里找到[获取身体运动信息]，选择[允许]")
                    .leftButtonVisibility(View.GONE)
                    .rightButton("去授权", object : CommonDialog.OnRightClickListener {
                        override fun onClick(dialog: Dialog) {
                            gotoAppPermissionSettings()
                            dialog.dismiss()
                        }
                    })
                    .rightColorButton(ContextCompat.getColor(this, R.color.color_FC6C37))
                activityRecordPermDialog.setCanceledOnTouchOutside(false)
            }
            if (!isFinishing && !activityRecordPermDialog.isShowing) activityRecordPermDialog.show()
        } catch (ignored: Exception) {
        }
    }

    /**
     * 去app信息界面
     */
    private fun gotoAppPermissionSettings() {
        // Opens the system details page of this app through a package: URI; any failure is printed
        // and ignored.
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            val uri = Uri.parse("package:$packageName")
            intent.data = uri
            startActivity(intent)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * 开始倒计时遮罩
     */
    private fun startMaskCountTimeDown() {
        // Ticks about every second from 4000 ms. Integer division gives the seconds, for example
        // 2500 ms left shows "2", and below 1000 ms shows "GO".
        maskCountDownTimer = object : CountDownTimer(BOOT_TIME, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                val seconds = (millisUntilFinished / 1000).toInt()
                if (seconds <= 0) {
                    findViewById<TextView>(R.id.tv_mask_countdown).text = "GO"
                } else {
                    findViewById<TextView>(R.id.tv_mask_countdown).text = seconds.toString()
                }
            }

            override fun onFinish() {
                // Setting the flag before calling checkPermission again lets the gate sequence go
                // on to GPS and location.
                isShowMarkDialogOver = true
                findViewById<RelativeLayout>(R.id.rl_mask_countdown).visibility = View.GONE
                checkPermission()
                maskCountDownTimer = null
            }
        }.start()
    }

    /**
     * Kept so that automatic and manual retries resend exactly the same request.
     */
    private var uploadRunInfoReqVo: UploadRunInfoReqVo? = null
    /**
     * The defaults take the end time, user and rule condition from the fields, so resultOver must
     * stamp endTime before this runs.
     */
    private fun apiUploadRunInfoReq(
        runRealTimeInfo: RunRealTimeInfo,
        totalDistance: BigDecimal,
        effectivePart: BigDecimal,
        kcal: Int,
        dataIsEffective:Boolean = true,
        unEffectiveReason:String ="",
        endTime: String = this.endTime,
        userInfo: UniUserInfoBean = this.userInfoBean,
        serverRuleCondition: ServerRuleCondition? = this.serRuleCondition) {
        uploadRunInfoReqVo =  mViewModel.getUploadRunInfoReqVo(runRealTimeInfo, totalDistance, effectivePart, kcal, endTime, userInfo, serverRuleCondition,dataIsEffective,unEffectiveReason);
        mViewModel.apiUploadRunInfoReq(uploadRunInfoReqVo);
    }

    /**
     * Counts resends, not failures. The first failure retries at 0 and the second at 1; the third
     * sees 2 and shows the error banner. Each manual retry raises it further, so later failures go
     * straight to the banner.
     */
    private var httpRetryCount = 0
    private fun retryApiUploadRunInfoReq() {
        httpRetryCount++
        mViewModel.apiUploadRunInfoReq(uploadRunInfoReqVo);
    }

    private fun uploadFail() {
        if (httpRetryCount < 2) {
            retryApiUploadRunInfoReq()
        } else {
            showHttpErrorTips()
        }
    }

    private fun uploadSuccess() {
        // Lets the back button and finishActivity leave without the data-loss warning.
        isUploadSuccess = true
        showHttpSuccessTips()
    }


    /**
     * The success banner has a close button and hides the retry button.
     */
    private fun showHttpSuccessTips() {
        findViewById<LinearLayout>(R.id.ll_run_tips).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.iv_run_tips_icon).setImageResource(R.drawable.ic_tip_ok)
        findViewById<TextView>(R.id.tv_run_tips_msg).text = "数据上传成功"
        findViewById<AppCompatImageView>(R.id.iv_run_tips_close).visibility = View.VISIBLE
        findViewById<TextView>(R.id.btn_run_tips_retry).visibility = View.GONE
        findViewById<AppCompatImageView>(R.id.iv_run_tips_close).setOnClickListener {
            findViewById<LinearLayout>(R.id.ll_run_tips).visibility = View.GONE

        }
    }

    /**
     * The failure banner has no close button; the user can only retry by hand, which resends the
     * stored request.
     */
    private fun showHttpErrorTips() {
        findViewById<LinearLayout>(R.id.ll_run_tips).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.iv_run_tips_icon).setImageResource(R.drawable.ic_tip_tips)
        findViewById<TextView>(R.id.tv_run_tips_msg).text = "数据上传失败"
        findViewById<AppCompatImageView>(R.id.iv_run_tips_close).visibility = View.GONE
        findViewById<TextView>(R.id.btn_run_tips_retry).visibility = View.VISIBLE
        findViewById<TextView>(R.id.btn_run_tips_retry).setOnClickListener {
            retryApiUploadRunInfoReq()
        }
    }

    fun resultOver() {
        // Stopping the service stops its broadcasts. The end time is stamped before over() builds
        // the upload request, which uses it as a default.
        isOver = true
        endTime = TimeUtil.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")

        stopLocation()
        overAMapOp()
        over()
    }

    private fun copyLocationServiceStaticData() {
        // Copies go to the view model so the results stay fixed once the service is stopped and
        // its static data changes or is cleared.
        mViewModel.run {
            setRunRealTimeInfo(LocationService.getRunRealTimeInfo()?.copy())
            setCacheRunningCacheBean(LocationService.getCacheRunningCacheBean()?.copy())
        }
    }

    // 显示跑步结果并上传数据
    private fun over() {
        // Switches the screen from live tracking to the result layout, fills in the figures and
        // starts the upload. Everything from the figures onward runs only when the view model
        // holds a snapshot.
        findViewById<TextView>(R.id.tv_time).text = TimeUtil.format(totalCountDownTime, "HH:mm:ss")
        findViewById<RecyclerView>(R.id.rv_rules).visibility = View.GONE
        findViewById<DrawerLayout>(R.id.dial_drawer).visibility = View.GONE
        findViewById<FrameLayout>(R.id.nav_location).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.cl_top_gps).visibility = View.GONE
        // A ViewStub loses its parent once inflated, so each stub is inflated only once even when
        // over() runs again.
        if (findViewById<ViewStub>(R.id.vs_result).parent != null) {
            findViewById<ViewStub>(R.id.vs_result).inflate()
        }
        if (findViewById<ViewStub>(R.id.vs_top_back).parent != null) {
            findViewById<ViewStub>(R.id.vs_top_back).inflate()
        }
        findViewById<AppCompatImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        val enumType = RunTypeEnum.getEnumType(runType)
        findViewById<TextView>(R.id.tv_back_title).text = enumType.title
        mViewModel.getRunRealTimeInfo()?.let { runRealTimeInfo ->
            val paceDistance = CalculationUtils.calculationPaceDistance(
                runRealTimeInfo.stepCount,
                userInfoBean.paceRange
            )
            var effectivePart = BigDecimal.ZERO
            val effectiveData = CalculationUtils.EffectiveData(true, "")
            // The total combines GPS distance with the step-based pace distance, which comes from
            // the step count and the user's pace range.
            totalDistance = CalculationUtils.calculationTotalDistance(
                runRealTimeInfo.gpsTotalDistance,
                paceDistance
            )
            // Effective distance is worked out again under the rule condition, with effectiveData
            // passed along for the check.
            runRealTimeInfo.effectiveDistance = CalculationUtils.calculationEffectiveDistance(
                runRealTimeInfo.effectiveDistance,
                runRealTimeInfo.gpsTotalDistance,
                paceDistance,
                serRuleCondition,
                effectiveData
            )
            findViewById<TextView>(R.id.tv_result_runtype).text = enumType.title
            // Shown rounded half up to two decimals; for example, 3.456 km is shown as 3.46.
            findViewById<TextView>(R.id.tv_result_km).text =
                totalDistance.setScale(2, BigDecimal.ROUND_HALF_UP).toString()
            // Takes the distance in metres, so the kilometre total is multiplied by 1000.
            val kcal = CalculationUtils.calculationKcal(
                runRealTimeInfo.averagePace,
                userInfoBean.weight,
                totalDistance.multiply(BigDecimal(1000))
            )
            findViewById<TextView>(R.id.tv_result_kcal).text = kcal.toString()
            Glide.with(this).load(userInfoBean.avatar)
                .placeholder(R.mipmap.ic_avatar_male)
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .into(findViewById<ImageView>(R.id.iv_result_usericon))
            // The nickname is preferred; the real name is used when the nickname is null or empty.
            findViewById<TextView>(R.id.tv_result_username).text =
                if (userInfoBean.nickName.isNullOrEmpty()) userInfoBean.realName else userInfoBean.nickName
            CalculationUtils.checkDataIsEffective(runRealTimeInfo, serRuleCondition, effectiveData)
            if (effectiveData.isDataEffective) {
                // Scoring type 2 counts segments: the effective distance is converted into a
                // number of parts using segmentMileage, and the labels switch to segments.
                if (serRuleCondition?.scoringType == 2) {
                    findViewById<TextView>(R.id.tv_result_effective_desc).text = "本次计入有效段数"
                    effectivePart = serRuleCondition?.segmentMileage?.let {
                        CalculationUtils.calculationRealEffectivePart(
                            runRealTimeInfo.effectiveDistance,
                            it,
                            serRuleCondition,
                            effectiveData
                        )
                    }
                    findViewById<TextView>(R.id.tv_result_effective_km).text = effectivePart.toString()
                    findViewById<TextView>(R.id.tv_result_effective_label).text = "(段)"
                } else {
                    findViewById<TextView>(R.id.tv_result_effective_km).text =
                        runRealTimeInfo.effectiveDistance.setScale(2, BigDecimal.ROUND_HALF_UP).toString()
                }
            } else {
                // For an invalid run nothing counts as effective, and the whole total is recorded
                // as invalid distance before upload.
                runRealTimeInfo.effectiveDistance = BigDecimal.ZERO
                runRealTimeInfo.invalidDistance = totalDistance
                if (serRuleCondition?.scoringType == 2) {
                    findViewById<TextView>(R.id.tv_result_effective_desc).text = "本次计入有效段数"
                    findViewById<TextView>(R.id.tv_result_effective_km).text = "0"
                    findViewById<TextView>(R.id.tv_result_effective_label).text = "(段)"
                } else {
                    findViewById<TextView>(R.id.tv_result_effective_km).text = "0.00"
                }
            }
            // The reason row appears only when effectiveData asks for it; tapping it opens the
            // reason dialog.
            if (effectiveData.isShowUnEffective) {
                findViewById<LinearLayout>(R.id.ll_uneffective_reason).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_uneffective_reason).setOnClickListener {
                    showUnEffectiveMsg(effectiveData.msg)
                }
            }
            findViewById<TextView>(R.id.tv_result_step_minute).text = runRealTimeInfo.stepMinute.toString()
            findViewById<TextView>(R.id.tv_result_run_time).text =
                TimeUtil.format(runRealTimeInfo.runtimeMillis, "HH:mm:ss")
            // The pace is copied as text from the live pace view instead of being worked out
            // again.
            findViewById<TextView>(R.id.tv_result_pace).text = findViewById<TextView>(R.id.tv_pace).text
            // Sends the validity flag and message with the figures. End time, user and rule
            // condition come from the defaults.
            apiUploadRunInfoReq(
                runRealTimeInfo,
                totalDistance,
                effectivePart,
                kcal,
                effectiveData.isDataEffective,
                effectiveData.msg
            )
        }
    }

}
