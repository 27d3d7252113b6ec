/*
 * Shows a map screen where a GPS sign-in point and radius are picked or displayed, and sends them
 * through GpsSignViewModel. Intent extras supply the sign response, the switch state and the
 * starting radius. Once the map loads, a marker and circle are placed either on the stored sign
 * point (switch open) or at the camera centre; while the switch is closed they follow camera
 * moves. The location client is created with the map and started from onResume once location
 * permission is held; it feeds the user's own marker and the last position used by the recentre
 * button. The sign button sends the marker position, radius and switch state, and the view model's
 * response flips the switch state and redraws the button and seek bar.
 */
package com.mirafen.zz.activity.sign

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Observer

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.Circle
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.mirafen.commonModule.module.LoadState
import com.mirafen.commonModule.util.LogUtil
import com.mirafen.commonModule.widget.OnSingleClickListener
import com.mirafen.zz.R
import com.mirafen.zz.activity.BaseUniversityActivity
import com.mirafen.zz.activity.sign.viewmodel.GpsSignViewModel
import com.mirafen.zz.bean.UniSignGpsRespBean

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

/**
 * 功能： 统一签到 gps签到Activity
 **/
class GpsSignActivity : BaseUniversityActivity<GpsSignViewModel>(),AMapLocationListener {

    /**
     * Switch state from the server; only the value 1 counts as open (see isGpsSwitchOpen), and it
     * is replaced whenever the view model publishes a new sign response.
     */
    private var gpsSwitchStatus = 0

    private var signGpsResp: UniSignGpsRespBean? = null
    private var signGpsType = 0

    private var hasPermission = false
    /**
     * Set on the first runtime request so that checkPermission does not ask again on later resumes
     * of this instance.
     */
    private var permissionRequested = false

    private var locationClient: AMapLocationClient? = null
    private var locationOption: AMapLocationClientOption? = null

    private lateinit var aMap: AMap

    private lateinit var locationMarker: Marker
    /**
     * The sign point marker; it stays null until the map has loaded, and apiGpsSignReq refuses to
     * send while it is null.
     */
    private var screenMarker: Marker? = null
    private var circle: Circle? = null

    /**
     * Last successful fix, used by the recentre button; null until the first fix arrives.
     */
    private var lastLatLng: LatLng? = null
    /**
     * Stored sign point, set only when the switch was already open in the intent data.
     */
    private var signLatLng: LatLng? = null

    /**
     * ACTIVITY_RECOGNITION is added only from Android 10 (Q) up, where it is a runtime permission.
     */
    private val permissionArray = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
        arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACTIVITY_RECOGNITION)
    }else{
        arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
    }

    /**
     * Current radius, shared by the label, the seek bar, the map circle and the sign request; the
     * intent data and the seek bar never set it below 20.
     */
    private var radiusCircle = PROGRESS_RADIUS_CIRCLE_LOW

    /**
     * initData runs first because initView reads radiusCircle and the switch state; initView
     * creates the location client that onResume later starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gps_attendance)
        initData()
        init()
        initView(savedInstanceState)
        observeLiveData()
    }

    private fun initData(){
        signGpsResp = intent.getParcelableExtra("signGpsResp")
        signGpsType = intent.getIntExtra("signGpsType", GPS_SIGN_TEACHER)
        signGpsResp?.apply {
            // Server radii below the floor are raised to it, e.g. 10 becomes 20, while 50 is kept
            // as is.
            radiusCircle = if (radius < PROGRESS_RADIUS_CIRCLE_LOW) PROGRESS_RADIUS_CIRCLE_LOW else radius
            gpsSwitchStatus = attainabilitySwitch
            if (isGpsSwitchOpen()) {
                signLatLng = LatLng(locationLatitude, locationLongitude)
            }
        }
    }

    private fun observeLiveData(){
        mViewModel.loadState.observe(this, Observer {
            when(it){
                is LoadState.Loading ->{
                    showLoadingView(it.msg)
                }
                else ->{
                    dismissLoadingView()
                }
            }
        })
        // Each new response carries the switch state after a sign request, so the button text and
        // the seek bar visibility are redrawn from it.
        mViewModel.eduSignRespLiveData.observe(this, Observer {
            gpsSwitchStatus = it.attainabilitySwitch
            switchGpsView()
        })
        mViewModel.error.observe(this, Observer {
            dismissLoadingView()
        })
    }

    override fun onResume() {
        super.onResume()
        findViewById<MapView>(R.id.mapview).onResume()
        // Location starts on every resume once the location permission is held. Otherwise the
        // runtime request is made once and its result is routed through EasyPermissions.
        checkPermission()
    }

    override fun onPause() {
        super.onPause()
        findViewById<MapView>(R.id.mapview).onPause()
    }

    /**
     * The view model and the location client are released before the superclass teardown, and the
     * map view is destroyed last.
     */
    override fun onDestroy() {
        mViewModel.onDestroy()
        stopLocation()
        super.onDestroy()
        findViewById<MapView>(R.id.mapview).onDestroy()
    }

    private fun stopLocation() {
        // Stops updates and destroys the client, then drops the reference so that a repeated call
        // does nothing.
        locationClient?.let {
            it.stopLocation()
            it.onDestroy()
        }
        locationClient = null
    }
    //gps签到请求
    private fun apiGpsSignReq(){
        if (screenMarker == null) {
            Toast.makeText(this, "当前没有获取到签到点,请定位后重试", Toast.LENGTH_SHORT).show()
            return
        }
        if (signGpsResp == null) {
            Toast.makeText(this, "没有签到信息，请退出后重试", Toast.LENGTH_SHORT).show()
            return
        }
        val latitude = screenMarker?.position?.latitude
        val longitude = screenMarker?.position?.longitude
        signGpsResp?.apply {
            val requestId = this.id
            // Sends the sign marker's current position: the stored sign point when the switch is
            // open, or the map centre from the last camera move when it is closed. The non-null
            // assertions assume the response carries an id.
            mViewModel.apiGpsSign(requestId!!,latitude!!,longitude!!,radiusCircle,isGpsSwitchOpen(),signGpsType)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key closes the screen directly instead of using the default back handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions calls the @AfterPermissionGranted method only when every requested
        // permission was granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
        // Location needs only the location grants; a denied storage or phone grant does not stop it.
        hasPermission = EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun init(){
        initViewModel(GpsSignViewModel::class.java, true)
        mViewModel.init(this)
        // Read here, before the first onResume, so that a location permission granted earlier
        // starts updates without a new request.
        hasPermission = EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun initView(savedInstanceState: Bundle?){
        findViewById<MapView>(R.id.mapview).onCreate(savedInstanceState)

        setupAMap()
        findViewById<FrameLayout>(R.id.nav_gps_location).setOnClickListener(onSingleClickListener)
        findViewById<AppCompatImageView>(R.id.iv_gps_back).setOnClickListener(onSingleClickListener)
        findViewById<TextView>(R.id.btn_gps_attendance).setOnClickListener(onSingleClickListener)

        findViewById<TextView>(R.id.tv_gps_radius_distance).text =
            String.format(getString(R.string.gps_attendance_distance), radiusCircle)

        // 进度与半径的换算需与 onProgressChanged 保持一致
        findViewById<AppCompatSeekBar>(R.id.sb_gps_radius_distance).progress =
            (radiusCircle - PROGRESS_RADIUS_CIRCLE_LOW) / RADIUS_BASE_PRODUCT
        // Progress p maps to 20 + 6p, e.g. progress 5 gives 50. The starting progress is set
        // before this listener is attached, so a server radius off the 6-step grid, e.g. 53
        // (progress 5), stays 53 until the user moves the bar and then snaps to 50.
        findViewById<AppCompatSeekBar>(R.id.sb_gps_radius_distance).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                radiusCircle = PROGRESS_RADIUS_CIRCLE_LOW + progress * RADIUS_BASE_PRODUCT
                findViewById<TextView>(R.id.tv_gps_radius_distance).text =
                    String.format(getString(R.string.gps_attendance_distance), radiusCircle)

                // Before the map has loaded there is no circle yet; the new radius is still used
                // when addCircleInScreenCenter builds the circle later.
                circle?.let {
                    it.radius = radiusCircle.toDouble()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

        })

        switchGpsView()
    }

    private fun switchGpsView(){
        // When the switch is open the radius is fixed, so the seek bar is hidden but keeps its
        // space, and the button offers to close GPS sign-in; otherwise the bar is shown and the
        // button offers to open it.
        if(isGpsSwitchOpen()){
            findViewById<AppCompatSeekBar>(R.id.sb_gps_radius_distance).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.btn_gps_attendance).text = "关闭GPS签到"
            findViewById<TextView>(R.id.btn_gps_attendance).setBackgroundResource(R.drawable.shape_yellow_button)
        }else {
            findViewById<AppCompatSeekBar>(R.id.sb_gps_radius_distance).visibility = View.VISIBLE
            findViewById<TextView>(R.id.btn_gps_attendance).text = "开启GPS签到"
            findViewById<TextView>(R.id.btn_gps_attendance).setBackgroundResource(R.drawable.shape_orange_button)
        }
    }

    private fun setupAMap(){
        if (!::aMap.isInitialized) {
            aMap = findViewById<MapView>(R.id.mapview).map
        }
        // 是否显示默认的定位按钮
        aMap.uiSettings.isMyLocationButtonEnabled = false
        aMap.uiSettings.isZoomControlsEnabled = false

        // If the switch is open and a sign point is stored, the camera jumps there at zoom 19 and
        // the markers are placed on it; in every other case they go to the current camera target.
        aMap.setOnMapLoadedListener {
            if(isGpsSwitchOpen()){
                signLatLng?.let {
                    aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(it, AMAP_LATLNG_ZOOM))
                    addMarkerInScreenCenter(signLatLng!!)
                    return@setOnMapLoadedListener
                }
            }
            addMarkerInScreenCenter(aMap.cameraPosition.target)
        }
        // While the switch is closed, each camera move drags the circle and marker with the map
        // centre, so the user picks the sign point by panning; while it is open they stay fixed.
        aMap.setOnCameraChangeListener(object : AMap.OnCameraChangeListener{
            override fun onCameraChange(cameraPosition: CameraPosition) {
                cameraPosition.apply {
                    if (!isGpsSwitchOpen()) {
                        val target: LatLng = this.target
                        circle?.apply {
                            center = target
                        }
                        screenMarker?.apply {
                            position = target
                        }
                    }
                }
            }

            override fun onCameraChangeFinish(cameraPosition: CameraPosition) {

            }

        })

        // The location client is only created here; it is started from checkPermission on resume.
        setupAMapLocation()
    }

    private fun isGpsSwitchOpen():Boolean = gpsSwitchStatus == 1

    private fun addMarkerInScreenCenter(latLng: LatLng){
        // Each call adds a new marker and circle, and the fields keep only the newest references.
        screenMarker = aMap.addMarker(
            MarkerOptions().position(latLng).anchor(0.5f, 0.5f).icon(
                BitmapDescriptorFactory.fromResource(
                    R.mipmap.ic_t_loc_sign)))
        addCircleInScreenCenter(latLng)
    }

    private fun addCircleInScreenCenter(latLng: LatLng){
        circle = aMap.addCircle(
            CircleOptions().center(latLng).radius(radiusCircle.toDouble())
                .strokeColor(resources.getColor(R.color.color_3C55CB))
                .fillColor(resources.getColor(R.color.color_4D4B6AFF))
                .setStrokeDottedLineType(1)
                .strokeWidth(10F))
    }

    /**
     * A finished and a cancelled animation both place the location marker on the stored target, so
     * an interrupted move ends in the same state; nothing happens while no target is stored.
     */
    private val myLocCancelCallback = object :AMap.CancelableCallback{
        private var targetLatLng: LatLng? = null

        fun setTargetLatLng(latlng: LatLng) {
            targetLatLng = latlng
        }

        override fun onFinish() {
            if(targetLatLng != null){
                locationMarker.position = targetLatLng
            }
        }

        override fun onCancel() {
            if(targetLatLng != null){
                locationMarker.position = targetLatLng
            }
        }

    }

    private fun checkPermission(){
        // On each resume this starts the client again; the client was created earlier by
        // setupAMap.
        if (hasPermission) {
            locationClient?.startLocation()
        } else if (!permissionRequested) {
            // Asked once per screen, so a denial does not bring the request back on every resume.
            permissionRequested = true
            ActivityCompat.requestPermissions(this, permissionArray, REQUEST_PERMISSION)
        }
    }

    @AfterPermissionGranted(REQUEST_PERMISSION)
    private fun startLocation() {
        // Rechecks the full permission list before starting location through checkPermission.
        hasPermission = EasyPermissions.hasPermissions(this, *permissionArray)
        checkPermission()
    }

    private fun setupAMapLocation(){
        // Created once; later calls keep the existing client and its option.
        if (locationClient == null) {
            locationClient = AMapLocationClient(this)
            locationOption = AMapLocationClientOption()
            // 设置定位模式为 高精度模式
            locationOption!!.run {
                this.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
                this.isSensorEnable = true
                // The interval is in milliseconds, so a fix is requested about once per second.
                this.interval = 1000
            }

            locationClient!!.run {
                this.setLocationListener(this@GpsSignActivity)
                this.setLocationOption(locationOption)
            }
        }
    }

    override fun onLocationChanged(amapLocation: AMapLocation?) {
        amapLocation?.apply {
            // An errorCode of 0 means success. The first good fix creates the user marker and,
            // only when the switch is closed, centres the camera on it at zoom 19; later fixes
            // just move the marker.
            if (errorCode == 0) {
                val location = LatLng(latitude, longitude)
                LogUtil.d(TAG,"定位成功 [ latitude = ${location.latitude} :  longitude = ${location.longitude} ]")
                if (::locationMarker.isInitialized) {
                    locationMarker.position = location
                } else {
                    locationMarker = aMap.addMarker(MarkerOptions().position(location).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_t_loc)).anchor(0.5f, 0.5f))
                    if (!isGpsSwitchOpen()) {
                        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, AMAP_LATLNG_ZOOM))
                    }
                }
                lastLatLng = location
            } else {
                LogUtil.e(TAG, "定位失败 $errorCode : $errorInfo")
            }
        } ?: kotlin.run {
            LogUtil.e(TAG, "定位失败")
        }
    }

    private val onSingleClickListener = object : OnSingleClickListener() {
        override fun onSingleClick(view: View) {
            when(view.id){
                R.id.iv_gps_back->{
                    finish()
                }
                R.id.nav_gps_location->{ //小蓝点
                    // Does nothing until a fix has arrived; changeLatLng moves only the target and
                    // keeps the current zoom.
                    lastLatLng?.let {
                        aMap.animateCamera(CameraUpdateFactory.changeLatLng(it), myLocCancelCallback)
                    }
                }
                R.id.btn_gps_attendance->{
                    apiGpsSignReq()
                }
            }
        }
    }


    companion object{
        /**
         * Values of the signGpsType extra, which is passed on with the request; teacher sign-in is
         * used when the extra is missing.
         */
        const val GPS_SIGN_TEACHER = 0
        const val GPS_SIGN_ACTIVITY = 1

        private const val REQUEST_PERMISSION = 1001

        /**
         * Seek bar step and floor: radius = 20 + 6 × progress, so progress 0 gives 20.
         */
        private const val RADIUS_BASE_PRODUCT = 6
        private const val PROGRESS_RADIUS_CIRCLE_LOW = 20
        private const val AMAP_LATLNG_ZOOM = 19F

        private const val TAG = "GpsAttendanceActivity"
    }
}
