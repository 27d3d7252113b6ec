/*
 * Runs a point-based run screen: it draws an allowed-range polygon and numbered point markers on
 * the map, and it shares those coordinates with LocationService through static fields.
 * initBaseData fills the range and point lists from intent extras. initView then builds the map
 * layers from those lists, so initBaseData must have run first or the map stays empty. Later,
 * drawAMapOther swaps the icon of each newly signed point. Pause and resume are sent to
 * LocationService as local broadcasts.
 */
package com.mirafen.zz.activity.student

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.PolygonOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mirafen.commonModule.application.CommonApplication
import com.mirafen.commonModule.ext.IOnLongClickTimeListener
import com.mirafen.commonModule.ext.setOnLongClickTimeListener
import com.mirafen.commonModule.util.LogUtil
import com.mirafen.commonModule.util.TimeUtil
import com.mirafen.commonModule.widget.OnSingleClickListener
import com.mirafen.commonModule.widget.drawerlayout.DrawerLayout
import com.mirafen.runningModule.bean.RunRealTimeInfo
import com.mirafen.runningModule.bean.UniLatLngRespBean
import com.mirafen.runningModule.rule.RunRuleResultInfo
import com.mirafen.runningModule.service.LocationService
import com.mirafen.zz.R
import com.mirafen.zz.adapter.RuleListAdapter
import com.mirafen.zz.contants.RunTypeEnum
import com.mirafen.zz.widget.RunTelPopWindow

import java.math.BigDecimal

import kotlinx.android.synthetic.main.activity_running.*

import pub.devrel.easypermissions.EasyPermissions

/**
 * 点到跑。
 */
public class PointRunningActivity : RunningActivity() {

    /**
     * Fixed run type; it supplies the screen title and the runType value given to the base class.
     */
    private val type = RunTypeEnum.POINT

    private var pointUniLatLng: ArrayList<UniLatLngRespBean>? = null
    private var rangeUniLatLngJson: String? = null
    private lateinit var rulesAdapter: RuleListAdapter
    /**
     * Outline of the allowed area, taken only from the first ring of the range JSON.
     */
    private val rangeLatLngArray = ArrayList<LatLng>()
    private val pointLatLngArray = ArrayList<LatLng>()
    private val pointSignIDArray = ArrayList<String>()
    /**
     * Holds one marker per entry of pointLatLngArray, in the same order, so marker i belongs to
     * point i.
     */
    private val pointMarkers = ArrayList<Marker>()
    private var polygonOptions: PolygonOptions? = null
    /**
     * Sign strings whose markers already show the success icon; this keeps repeat calls from
     * redrawing the same marker.
     */
    private var signPointList: ArrayList<String> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_running)
        initView(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        mapview.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapview.onSaveInstanceState(outState)
    }

    override fun onPause() {
        super.onPause()
        mapview.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapview.onDestroy()
    }

    /**
     * Each sign string is used as an index into pointMarkers, so it must parse as an integer
     * within that list's size. For example, with signList ["0","2"] and signPointList ["0"], only
     * marker 2 changes, and signPointList becomes ["0","2"].
     */
    override fun drawAMapOther(signList: ArrayList<String>?) {
        signList?.run {
            if (this.isNotEmpty()) {
                //本次需要标注的差集
                val diffResultList = getDiffResultList(this, signPointList)
                diffResultList.forEach {
                    //更换对应的标记点Marker
                    pointMarkers[it.toInt()].setIcon(
                        BitmapDescriptorFactory.fromView(
                            getCustomMarkerView(
                                "",
                                R.drawable.ic_market_success
                            )
                        )
                    )
                    //添加到已标注的点
                    signPointList.add(it)
                }
            }
        }
    }

    /**
     * 获取本次需要标注的差集
     */
    private fun getDiffResultList(
        list1: ArrayList<String>,
        list2: ArrayList<String>
    ): ArrayList<String> {
        // Keeps the order of list1 and any duplicates in it, and drops every entry already found
        // in list2; each lookup is a linear search of list2.
        val arrayList = ArrayList<String>()
        list1.forEach {
            if (!list2.contains(it)) {
                arrayList.add(it)
            }
        }
        return arrayList
    }

    //权限申请回调
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the result on to EasyPermissions so its grant and deny callbacks reach this
        // activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun goon() {
        // The service reacts to the broadcast action; the screen swaps the pause button for the
        // continue and finish pair.
        CommonApplication.localBroadcastManager.sendBroadcast(Intent(LocationService.ACTION_GOON))
        btn_pause.visibility = View.VISIBLE
        ll_two_btn.visibility = View.GONE
    }

    override fun pause() {
        CommonApplication.localBroadcastManager.sendBroadcast(Intent(LocationService.ACTION_PAUSE))
        btn_pause.visibility = View.GONE
        ll_two_btn.visibility = View.VISIBLE
    }

    private fun initView(savedInstanceState: Bundle?) {
        // The MapView must get onCreate before setupAMap and the marker and polygon calls add
        // layers to aMap.
        mapview.onCreate(savedInstanceState)
        tv_title.text = type.title
        setupAMap()
        setupPointMarkers()
        setupPolygonRange()
        setupDrawer()
        setupRuleView()
        nav_setting.setOnClickListener(onSingleClickListener)
        nav_location.setOnClickListener(onSingleClickListener)
        btn_pause.setOnClickListener(onSingleClickListener)
        btn_goon.setOnClickListener(onSingleClickListener)
        iv_handle.setOnClickListener(onSingleClickListener)
        // The finish button has no background until a long press starts. The countdown ring fills
        // with progress, and only a press held for LONG_CLICK_TIME reaches onFinish and the
        // end-of-run dialog.
        btn_over.apply {
            setBackgroundResource(0)
            setOnLongClickTimeListener(LONG_CLICK_TIME, object : IOnLongClickTimeListener {
                override fun onCancel() {
                    btn_over.setBackgroundResource(0)
                    cpv_countdown_time.setProgress(0)
                }

                override fun onFinish() {
                    btn_over.setBackgroundResource(0)
                    cpv_countdown_time.setProgress(100)
                    showOverDialog()
                }

                override fun onProgress(progress: Int) {
                    // The red background is set only once per press, on the first progress tick,
                    // because a cancel or finish clears it back to null.
                    if (btn_over.background == null) {
                        btn_over.setBackgroundResource(R.drawable.shape_red_30_oval)
                    }
                    cpv_countdown_time.setProgress(progress)
                }
            })
        }
    }

    private fun setupRuleView() {
        rulesAdapter = RuleListAdapter(this)
        rv_rules.apply {
            layoutManager = LinearLayoutManager(this@PointRunningActivity).apply {
                orientation = RecyclerView.VERTICAL
            }
            setHasFixedSize(true)
            adapter = rulesAdapter
        }
    }

    private fun setupDrawer() {
        dial_drawer.setInitialState(1)
        // Keeps the handle arrow matched to the drawer state; the arrow points down when open and
        // up when closed.
        dial_drawer.setDrawerListener(object : DrawerLayout.DrawerListener {
            override fun drawerOpened() {
                iv_handle.setImageResource(R.drawable.ic_down)
            }

            override fun drawerClosed() {
                iv_handle.setImageResource(R.drawable.ic_up)
            }
        })
    }

    private fun setupPointMarkers() {
        //初始化Point的有效个数
        LocationService.pointInitCount = pointLatLngArray.size
        // Labels start at 1: the point at index 0 shows "1", and its marker is added to
        // pointMarkers at index 0.
        pointLatLngArray.forEachIndexed { index, latLng ->
            val markerOption = MarkerOptions().position(latLng).icon(
                BitmapDescriptorFactory.fromView(
                    getCustomMarkerView((index + 1).toString())
                )
            )
            pointMarkers.add(aMap.addMarker(markerOption))
        }
    }

    private fun getCustomMarkerView(
        title: String,
        imageResId: Int = R.drawable.ic_market
    ): View {
        val view = layoutInflater.inflate(R.layout.item_custom_market, null)
        val tvMarkerContent = view.findViewById<TextView>(R.id.tv_market_content)
        // The number is shown only when pointRunFlags is 1; in every other case the marker is
        // drawn with an empty label.
        tvMarkerContent.text = if (pointRunFlags == 1) title else ""
        val imageView = view.findViewById<AppCompatImageView>(R.id.iv_market_icon)
        imageView.setImageResource(imageResId)
        return view
    }

    private fun setupPolygonRange() {
        // The options object is reused if it already exists, so a second call would add the range
        // points again after the first set.
        if (null == polygonOptions) {
            polygonOptions = PolygonOptions()
        }
        polygonOptions?.apply {
            rangeLatLngArray.forEach { latlng ->
                add(latlng)
            }
            // The polygon added to the map is also stored in LocationService.polygonRange, which
            // shares the drawn range with the service.
            LocationService.polygonRange = aMap.addPolygon(
                strokeWidth(10.0F)
                    .strokeColor(resources.getColor(R.color.color_3C55CB))
                    .fillColor(resources.getColor(R.color.color_4D4B6AFF))
            )
        }
    }

    override fun initBaseData() {
        rangeUniLatLngJson = intent.getStringExtra("rangeLatLngJson")
        pointUniLatLng = intent.getParcelableArrayListExtra("pointLatLng")
        // A null or empty JSON string leaves rangeLatLngArray empty, so the polygon has no
        // vertices. Otherwise the JSON is read as a list of rings, and only rangeLatLng[0] is
        // used.
        rangeUniLatLngJson?.apply {
            if (this.isNotEmpty()) {
                val type =
                    object : TypeToken<ArrayList<ArrayList<UniLatLngRespBean>>>() {}.type
                val rangeLatLng = Gson().fromJson<ArrayList<ArrayList<UniLatLngRespBean>>>(
                    rangeUniLatLngJson,
                    type
                )
                if (rangeLatLng.size > 0) {
                    for (uniLatLng in rangeLatLng[0]) {
                        rangeLatLngArray.add(uniLatLng.latLng)
                    }
                }
            }
        }
        // Coordinates and sign IDs are appended in pairs, so pointSignIDArray[i] names the point
        // at pointLatLngArray[i].
        pointUniLatLng?.forEach {
            pointLatLngArray.add(it.latLng)
            pointSignIDArray.add(it.id)
        }
        //App写死 2小时
        totalCountDownTime = COUNTDOWN_TIME
        runType = type.type
        // Requires both serRuleCondition and its pointOrder to be non-null; otherwise !! throws a
        // NullPointerException.
        pointRunFlags = serRuleCondition?.pointOrder!!
        // The service gets these same list objects, so LocationService sees the points that this
        // screen draws as markers.
        LocationService.pointLatLngArray = pointLatLngArray
        LocationService.pointSignIDArray = pointSignIDArray

    }

    override fun showCountDownTimer(time: String, runTime: String) {
        tv_time.text = runTime
        tv_countdown_time.text = time
    }

    override fun showRunRealInfoView(runRealTimeInfo: RunRealTimeInfo) {
        // Distance is cut to two decimals, not rounded: 3.147 shows as 3.14.
        tv_km.text = runRealTimeInfo.gpsTotalDistance.setScale(
            2,
            BigDecimal.ROUND_DOWN
        ).toString()
        tv_time.text =
            TimeUtil.format(runRealTimeInfo.runtimeMillis, "HH:mm:ss")
        // Pace is formatted as HH:mm:ss, and the hours are then folded into minutes. For example,
        // "01:05:30" becomes 65 minutes and 30 seconds and shows as 65'30''. A pace of 0 or less
        // shows 0'00''.
        if (runRealTimeInfo.averagePace > 0) {
            val averagePaceStr =
                TimeUtil.format(runRealTimeInfo.averagePace, "HH:mm:ss")
            val averagePaceSplit = averagePaceStr.split(":")
            val averagePaceMin = averagePaceSplit[0].toInt() * 60 + averagePaceSplit[1].toInt()
            val averagePaceSec = averagePaceSplit[2]
            tv_pace.text = "$averagePaceMin'$averagePaceSec''"
        } else {
            tv_pace.text = "0'00''"
        }
        tv_step_minute.text = runRealTimeInfo.stepMinute.toString()
        LogUtil.d(TAG, "showRealTimeResult() ->$runRealTimeInfo ")
    }

    override fun showRuleView(rules: ArrayList<RunRuleResultInfo>) {
        // The adapter receives the latest rule results that the base class gives to this override.
        rulesAdapter.notifyRuleChange(rules)
    }

    private fun gotoSetting() {
    }

    private val onSingleClickListener: OnSingleClickListener = object : OnSingleClickListener() {
        override fun onSingleClick(v: View) {
            // One shared listener routes clicks by view id. Any id that matches no branch does
            // nothing.
            when (v.id) {
                R.id.btn_pause -> pause()
                R.id.btn_goon -> goon()
                R.id.iv_handle -> {
                    // The handle toggles the drawer. The arrow icon is then updated by the drawer
                    // listener set in setupDrawer.
                    if (dial_drawer.isOpened) {
                        dial_drawer.closeDrawer()
                    } else {
                        dial_drawer.openDrawer()
                    }
                }
                R.id.nav_setting -> gotoSetting()
                R.id.nav_location -> clickNavLocation()
                R.id.btn_back -> finishActivity()
                R.id.ll_result_question -> RunTelPopWindow.showTelPopWindow(
                    this@PointRunningActivity,
                    getString(R.string.ser_phone)
                )

            }
        }
    }

    companion object {
        private const val TAG = "RangeRunningActivity"
    }

}
