/*
 * Runs a session confined to a drawn area. initBaseData parses the area's vertices from the
 * launching intent's JSON into rangeLatLngArray. setupPolygonRange then draws those points on the
 * map and passes the resulting polygon to LocationService. It only uses what the list already
 * holds, so parsing has to finish before initView runs. Pause and resume go to LocationService as
 * local broadcasts, and ending the run takes a timed long press on btn_over.
 */
package com.mirafen.zz.activity.student

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.amap.api.maps.model.LatLng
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
import kotlinx.android.synthetic.main.activity_running.*
import pub.devrel.easypermissions.EasyPermissions
import java.math.BigDecimal

class RangeRunningActivity : RunningActivity() {

    companion object {
        private const val TAG = "RangeRunningActivity"
    }

    private lateinit var polygonOptions: PolygonOptions
    private val type = RunTypeEnum.RANGE
    /**
     * Holds only the first ring of the parsed JSON, and stays empty when the extra is missing or
     * blank, which leaves the polygon with no vertices.
     */
    private val rangeLatLngArray = ArrayList<LatLng>()
    private var rangeUniLatLngJson: String? = null

    private lateinit var rulesAdapter: RuleListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_running)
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

    public override fun onDestroy() {
        super.onDestroy()
        mapview.onDestroy()
    }

    public override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    private fun initView(savedInstanceState: Bundle?) {
        // The MapView needs every lifecycle call forwarded, as the overrides above do; this one
        // has to come before setupAMap and the polygon drawing use the map.
        mapview.onCreate(savedInstanceState)   //显示地图
        tv_title.text = type.title
        setupAMap()
        setupPolygonRange()
        setupDrawer()
        setupRuleView()

        nav_setting.setOnClickListener(onSingleClickListener)
        nav_location.setOnClickListener(onSingleClickListener)
        btn_pause.setOnClickListener(onSingleClickListener)
        btn_goon.setOnClickListener(onSingleClickListener)
        iv_handle.setOnClickListener(onSingleClickListener)

        // The background is cleared so the red oval shows only while a long press is in progress.
        btn_over.setBackgroundResource(0)
        btn_over.setOnLongClickTimeListener(LONG_CLICK_TIME, object : IOnLongClickTimeListener {
            override fun onProgress(progress: Int) {
                // The oval is restored on the first progress tick only, because later ticks find
                // the background already set.
                if (btn_over.background == null) {
                    btn_over.setBackgroundResource(R.drawable.shape_red_30_oval)
                }
                cpv_countdown_time.progress = progress
            }

            // A completed press fills the countdown ring before opening the confirm dialog, while
            // a cancelled press resets the ring to 0 and hides the oval again.
            override fun onFinish() {
                btn_over.setBackgroundResource(0)
                cpv_countdown_time.progress = 100
                showOverDialog()
            }

            override fun onCancel() {
                btn_over.setBackgroundResource(0)
                cpv_countdown_time.progress = 0
            }
        })

    }

    private fun setupRuleView() {
        rulesAdapter = RuleListAdapter(this)
        rv_rules.apply {
            layoutManager = LinearLayoutManager(this@RangeRunningActivity).apply {
                orientation = LinearLayoutManager.VERTICAL
            }
            setHasFixedSize(true)
            adapter = rulesAdapter
        }
    }


    private fun setupDrawer() {
        dial_drawer.setInitialState(1)
        dial_drawer.setDrawerListener(object : DrawerLayout.DrawerListener {
            override fun drawerOpened() {
                iv_handle.setImageResource(R.drawable.ic_down)
            }

            override fun drawerClosed() {
                iv_handle.setImageResource(R.drawable.ic_up)
            }

        })
    }

    /**
     * Tells LocationService to resume, then swaps the ll_two_btn row back for the single pause
     * button.
     */
    override fun goon() {
        CommonApplication.localBroadcastManager.sendBroadcast(Intent(LocationService.ACTION_GOON))
        btn_pause.visibility = View.VISIBLE
        ll_two_btn.visibility = View.GONE
    }

    /**
     * Tells LocationService to pause, then hides the pause button and shows the ll_two_btn row,
     * which reverses goon's visibility swap.
     */
    override fun pause() {
        CommonApplication.localBroadcastManager.sendBroadcast(Intent(LocationService.ACTION_PAUSE))
        btn_pause.visibility = View.GONE
        ll_two_btn.visibility = View.VISIBLE
    }

    private fun setupPolygonRange() {
        // The options object is created lazily on first use, so the second check below always
        // passes after this one.
        if (!this::polygonOptions.isInitialized) {
            polygonOptions = PolygonOptions()
        }
        if (this::polygonOptions.isInitialized) {
            for (latLng in rangeLatLngArray) {
                polygonOptions.add(latLng)
            }
            // The Polygon returned by addPolygon, rather than the options, is what is handed to
            // LocationService.
            LocationService.setPolygonRange(
                aMap.addPolygon(
                    polygonOptions.strokeWidth(10f)
                        .strokeColor(resources.getColor(R.color.color_3C55CB))
                        .fillColor(resources.getColor(R.color.color_4D4B6AFF))
                )
            )
        }
    }

    override fun initBaseData() {
        rangeUniLatLngJson = intent.getStringExtra("rangeLatLngJson")
        // A null or empty extra skips parsing, and the run still starts with an empty range list.
        if (rangeUniLatLngJson != null && rangeUniLatLngJson!!.isNotEmpty()) {
            val type = object : TypeToken<ArrayList<ArrayList<UniLatLngRespBean>>>() {}.type
            val uniLatLngList: ArrayList<ArrayList<UniLatLngRespBean>> =
                Gson().fromJson(rangeUniLatLngJson, type)
            // Only the first inner list is used. For example, [[a,b,c],[d,e]] yields the vertices
            // a, b, c, and any further rings are ignored.
            if (uniLatLngList.size > 0) {
                val uniLatLngArray = uniLatLngList[0]
                for (it in uniLatLngArray) {
                    rangeLatLngArray.add(it.latLng)
                }
            }
        }

        // Sets the countdown length and the run type code that RunningActivity works with.
        totalCountDownTime = COUNTDOWN_TIME
        runType = type.type
    }

    override fun showCountDownTimer(time: String, runTime: String) {
        tv_time.text = runTime
        tv_countdown_time.text = time
    }

    override fun showRunRealInfoView(runRealTimeInfo: RunRealTimeInfo) {
        // Distance is truncated, not rounded, to two decimals, so 3.179 shows as 3.17.
        tv_km.text = runRealTimeInfo.gpsTotalDistance.setScale(2, BigDecimal.ROUND_DOWN).toString()
        tv_time.text = TimeUtil.format(runRealTimeInfo.runtimeMillis, "HH:mm:ss")
        // A pace of zero or less shows as 0'00''.
        if (runRealTimeInfo.averagePace > 0) {
            // The pace is formatted as HH:mm:ss and the hours are then folded into minutes, so
            // 01:05:30 becomes 65'30''.
            val paces = TimeUtil.format(
                runRealTimeInfo.averagePace,
                "HH:mm:ss"
            ).split(":")
            tv_pace.text = (paces[0].toInt() * 60 + paces[1].toInt()).toString() + "'" + paces[2] + "''"
        } else {
            tv_pace.text = "0'00''"
        }
        tv_step_minute.text = runRealTimeInfo.stepMinute.toString()

        LogUtil.d(
            TAG, "showRealTimeResult() ->"
                    + runRealTimeInfo
                    + " "
        )
    }

    override fun showRuleView(rules: ArrayList<RunRuleResultInfo>) {
        rulesAdapter.notifyRuleChange(rules)
    }

    override fun drawAMapOther(signList: ArrayList<String>?) {
        //拉框的不需要突出标记
    }

    private fun gotoSetting() {
    }

    /**
     * Dispatches clicks by view id. initView attaches this listener to nav_setting, nav_location,
     * btn_pause, btn_goon and iv_handle.
     */
    private val onSingleClickListener = object : OnSingleClickListener() {
        override fun onSingleClick(v: View) {
            when (v.id) {
                R.id.btn_pause -> pause()
                R.id.btn_goon -> goon()
                R.id.nav_location -> clickNavLocation()
                R.id.nav_setting -> gotoSetting()
                R.id.ll_result_question -> RunTelPopWindow.showTelPopWindow(
                    this@RangeRunningActivity,
                    getString(R.string.ser_phone)
                )
                R.id.btn_over -> showOverDialog()
                R.id.iv_handle -> {
                    // The handle toggles the drawer, and the listener set in setupDrawer swaps the
                    // handle icon to match the new state.
                    if (dial_drawer.isOpened) {
                        dial_drawer.closeDrawer()
                    } else {
                        dial_drawer.openDrawer()
                    }
                }
                R.id.iv_back -> finishActivity()
                else -> {

                }
            }
        }

    }
}
