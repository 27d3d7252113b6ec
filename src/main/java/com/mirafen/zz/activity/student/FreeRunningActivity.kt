/*
 * Runs the free-run screen on top of RunningActivity. It wires up the map view, the rule drawer
 * and list, and the pause, resume and end controls, then fills in the hooks the base class calls
 * with live run data. Pause and resume reach LocationService only through local broadcasts. Ending
 * needs a timed long press, which drives a circular progress view before the end dialog appears.
 * initView must run before any rule update because it creates the rule adapter.
 */
package com.mirafen.zz.activity.student

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.mirafen.commonModule.application.CommonApplication
import com.mirafen.commonModule.ext.IOnLongClickTimeListener
import com.mirafen.commonModule.ext.setOnLongClickTimeListener
import com.mirafen.commonModule.util.LogUtil
import com.mirafen.commonModule.util.TimeUtil
import com.mirafen.commonModule.widget.OnSingleClickListener
import com.mirafen.commonModule.widget.drawerlayout.DrawerLayout
import com.mirafen.runningModule.bean.RunRealTimeInfo
import com.mirafen.runningModule.rule.RunRuleResultInfo
import com.mirafen.runningModule.service.LocationService
import com.mirafen.zz.R
import com.mirafen.zz.adapter.RuleListAdapter
import com.mirafen.zz.contants.RunTypeEnum
import com.mirafen.zz.widget.RunTelPopWindow
import kotlinx.android.synthetic.main.activity_running.*
import pub.devrel.easypermissions.EasyPermissions
import androidx.recyclerview.widget.LinearLayoutManager
import java.math.BigDecimal

class FreeRunningActivity : RunningActivity() {

    private lateinit var rulesAdapter: RuleListAdapter

    private val type = RunTypeEnum.FREE

    /**
     * One listener is shared by the controls registered in initView and dispatches on the clicked
     * view's id.
     */
    private val onSingleClickListener = object : OnSingleClickListener() {
        override fun onSingleClick(v: View) {
            when (v.id) {
                R.id.btn_goon -> goon()
                R.id.btn_pause -> pause()
                R.id.btn_back -> finishActivity()
                R.id.iv_handle -> {
                    // Toggle the rule drawer
                    if (dial_drawer.isOpened()) {
                        dial_drawer.closeDrawer()
                    } else {
                        dial_drawer.openDrawer()
                    }
                }
                R.id.ll_result_question -> {
                    RunTelPopWindow.showTelPopWindow(this@FreeRunningActivity, getString(R.string.ser_phone))
                }
                R.id.nav_location -> clickNavLocation()
                R.id.nav_setting -> gotoSetting()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_running)
        initView(savedInstanceState)
    }

    /**
     * Together with the onCreate call in initView, this and the onPause, onSaveInstanceState and
     * onDestroy overrides forward each lifecycle step to the map view.
     */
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

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to EasyPermissions, which dispatches granted or denied callbacks to
        // this activity.
        EasyPermissions.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
            this@FreeRunningActivity
        )
    }

    private fun initView(savedInstanceState: Bundle?) {
        // The map view receives the saved state here, before setupAMap configures the map.
        mapview.onCreate(savedInstanceState)
        tv_title.text = type.title
        setupAMap()
        setupDrawer()
        setupRuleView()
        nav_setting.setOnClickListener(onSingleClickListener)
        nav_location.setOnClickListener(onSingleClickListener)
        btn_pause.setOnClickListener(onSingleClickListener)
        btn_goon.setOnClickListener(onSingleClickListener)
        btn_over.setOnClickListener(onSingleClickListener)
        iv_handle.setOnClickListener(onSingleClickListener)
        // Starts with no background so the red oval only appears once a long press is under way.
        btn_over.setBackgroundResource(0)
        btn_over.setOnLongClickTimeListener(LONG_CLICK_TIME, object : IOnLongClickTimeListener {
            // Fires only after the press lasts LONG_CLICK_TIME. The ring is forced to full and the
            // background cleared before the end dialog opens.
            override fun onFinish() {
                btn_over.setBackgroundResource(0)
                cpv_countdown_time.setProgress(100)
                showOverDialog()
            }

            override fun onProgress(progress: Int) {
                // The background is set on the first progress tick only, so later ticks just
                // advance the ring.
                if (btn_over.background == null) {
                    btn_over.setBackgroundResource(R.drawable.shape_red_30_oval)
                }
                cpv_countdown_time.setProgress(progress)
            }

            // Releasing early resets both the button and the ring to empty, and nothing is sent.
            override fun onCancel() {
                btn_over.setBackgroundResource(0)
                cpv_countdown_time.setProgress(0)
            }
        })
    }


    private fun gotoSetting() {

    }

    override fun drawAMapOther(signList: ArrayList<String>?) {
    }

    /**
     * 继续
     */
    override fun goon() {
        // Resuming is requested by broadcast, and the UI switches back to the single pause button
        // without waiting for any reply.
        CommonApplication.localBroadcastManager.sendBroadcast(Intent(LocationService.ACTION_GOON))
        btn_pause.visibility = View.VISIBLE
        ll_two_btn.visibility = View.GONE
    }

    /**
     * 暂停
     */
    override fun pause() {
        // Mirrors goon: broadcast first, then hide the pause button and show the two-button row.
        CommonApplication.localBroadcastManager.sendBroadcast(Intent(LocationService.ACTION_PAUSE))
        btn_pause.visibility = View.GONE
        ll_two_btn.visibility = View.VISIBLE
    }


    private fun setupRuleView() {
        // rulesAdapter is lateinit, so a showRuleView call before this line would throw.
        rulesAdapter = RuleListAdapter(this@FreeRunningActivity)
        rv_rules.apply {
            layoutManager = LinearLayoutManager(this@FreeRunningActivity).apply {
                orientation = LinearLayoutManager.VERTICAL
            }
            setHasFixedSize(true)
            adapter = rulesAdapter
        }
    }

    private fun setupDrawer() {
        dial_drawer.setInitialState(1)
        // Keeps the handle icon in step with the drawer: a down arrow while open and an up arrow
        // while closed.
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
     * 显示已跑时间和倒计时
     */
    override fun showCountDownTimer(time: String, runTime: String) {
        tv_time.text = runTime
        tv_countdown_time.text = time
    }

    override fun initBaseData() {
        // Sets fields inherited from RunningActivity: the free run uses COUNTDOWN_TIME as its
        // total countdown and the FREE type's code as runType.
        totalCountDownTime = COUNTDOWN_TIME
        runType = type.type
    }

    /**
     * 显示规则
     */
    override fun showRuleView(rules: ArrayList<RunRuleResultInfo>) {
        rulesAdapter.notifyRuleChange(rules)
    }

    /**
     * 跑步实时信息显示
     */
    override fun showRunRealInfoView(runRealTimeInfo: RunRealTimeInfo) {
        // Distance is truncated, not rounded, to two places, so 3.4567 shows as 3.45.
        tv_km.text = runRealTimeInfo.gpsTotalDistance.setScale(2, BigDecimal.ROUND_DOWN).toString()
        if (runRealTimeInfo.averagePace > 0) {
            // Pace is shown as total minutes and seconds. A formatted "01:05:30" splits into 01,
            // 05 and 30, and becomes 1*60+5 = 65, giving 65'30''.
            val paceSegment = TimeUtil.format(runRealTimeInfo.averagePace, "HH:mm:ss").split(":")
            tv_pace.text =
                "${paceSegment[0].toInt() * 60 + paceSegment[1].toInt()}'${paceSegment[2]}''"
        } else {
            // A zero or negative average pace is shown as a fixed zero pace.
            tv_pace.text = "0'00''"
        }
        tv_step_minute.text = runRealTimeInfo.stepMinute.toString()
        LogUtil.d(TAG, "showRealTimeResult() ->${runRealTimeInfo} ")
    }


    companion object {
        private const val TAG = "FreeRunningActivity"
    }
}
