/*
 * Hosts a uni-app mini program through DCUniMPSDK and turns its events into native running and GPS
 * sign screens. onCreate either starts the launch timer, when privacy was already accepted, or
 * shows the privacy dialog whose agree button starts it. The SDK event callback hands cache checks
 * and token refreshes to UniAppViewModel, which answers through OnCacheCallBack; the activity then
 * replies to the JS callback or routes through jsonToPage. runningCacheBean and manualUniRunJson
 * carry state from a cache check until the continue-or-restart event consumes them. onResume
 * relaunches the mini program whenever it is not running and no launch is pending.
 */
package com.mirafen.zz.activity.uni

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.Toast
import com.google.gson.Gson
import com.mirafen.commonModule.app.ActivityStackManager
import com.mirafen.commonModule.broadcast.CustomBroadCastReceiver
import com.mirafen.commonModule.util.LogUtil
import com.mirafen.privacyModule.dialog.PrivacyDialogFragment
import com.mirafen.runningModule.bean.UniBasicRespBean
import com.mirafen.runningModule.bean.UniRunRespBean
import com.mirafen.runningModule.bean.db.RunningCacheBean
import com.mirafen.runningModule.service.LocationService
import com.mirafen.uniappModule.event.UniRouterEvent
import com.mirafen.uniappModule.launch.launchUni
import com.mirafen.zz.UniversityApplication
import com.mirafen.zz.activity.BaseUniversityActivity
import com.mirafen.zz.activity.sign.GpsSignActivity
import com.mirafen.zz.activity.student.FreeRunningActivity
import com.mirafen.zz.activity.student.PointRunningActivity
import com.mirafen.zz.activity.student.RangeRunningActivity
import com.mirafen.zz.activity.uni.viewmodel.UniAppViewModel
import com.mirafen.zz.bean.UniContinueRunRespBean
import com.mirafen.zz.bean.UniSignRespBean
import com.mirafen.zz.event.TokenEvent
import com.mirafen.zz.sp.SpDelegate
import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.sdk.Interface.IUniMP
import io.dcloud.feature.unimp.DCUniMPJSCallback
import org.greenrobot.eventbus.Subscribe

class UniAppActivity : BaseUniversityActivity<UniAppViewModel>(), CustomBroadCastReceiver.MyBroadCastReceiver {

    private var dialogFragment: PrivacyDialogFragment? = null
    /**
     * Handle returned by launchUni; null until the first launch, then used to push token events
     * and to close the mini program in onDestroy.
     */
    private var iUniMp: IUniMP? = null
    /**
     * Go-to-run JSON kept while the user chooses between continuing a cached run and restarting;
     * an empty string means nothing is kept.
     */
    private var manualUniRunJson: String = ""
    /**
     * Cache found by the latest check; uniContinueCache reads it and sets it back to null.
     */
    private var runningCacheBean: RunningCacheBean? = null
    /**
     * True from timer start until launchUni runs, so checkIsNeedReOpenUni does not start a second
     * timer meanwhile.
     */
    private var isLoadingUni = false
    private var countDownTimer: CountDownTimer? = null
    /**
     * Set when the mini program asks for a cache check and cleared in hasRunningCacheCallBack;
     * while true, go-to-run requests are only logged.
     */
    private var isCheckingCache = false

    companion object {
        private const val TAG = "UniAppActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // init runs before any launch, so the SDK event callback is in place before the mini
        // program can send events.
        init()
        if (SpDelegate.agreePrivacy) {
            launchUniTimer()
        } else {
            showPrivacyDialog()
        }
    }

    private fun init() {
        initVM()
        registeredEventBus()
        // The callback is set on the SDK singleton and captures this activity; onDestroy clears it.
        DCUniMPSDK.getInstance().setOnUniMPEventCallBack { appId, event, data, dcUniMPJSCallback ->
            LogUtil.d(
                TAG,
                "OnUniMPEventCallBack() -> [ event = $event ] , [ data = $data ]"
            )
            when (event) {
                UniRouterEvent.EVENT_CHECK_RUNNING_CACHE -> {
                    // While LocationService is running, the check is dropped and the JS callback
                    // is never invoked, so the mini program gets no reply.
                    if (LocationService.isRunning()) return@setOnUniMPEventCallBack
                    isCheckingCache = true
                    mViewModel.checkCacheData(data.toString(), dcUniMPJSCallback)
                }
                UniRouterEvent.EVENT_REFRESH_TOKEN -> {
                    mViewModel.refreshToken(data.toString())
                }
                UniRouterEvent.EVENT_QUIT_APP -> {
                    ActivityStackManager.getManager().exitApp(this)
                }
                UniRouterEvent.EVENT_UNI_GOTO_RUN -> {
                    if (isCheckingCache.not()) {
                        // The trailing true marks a manual check: with no cache the page opens
                        // directly, with a cache the JSON is kept and the mini program is told
                        // hasRunningCache true.
                        mViewModel.checkCacheData(data.toString(), dcUniMPJSCallback, true)
                    } else {
                        LogUtil.d(TAG, "正在检查缓存，请检查完后在尝试")
                    }
                }
                UniRouterEvent.EVENT_IS_CONTINUE_RUNNING -> {
                    // data is parsed as UniContinueRunRespBean carrying the IsContinueRunning
                    // flag.
                    uniContinueCache(data.toString())
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate; by then launchUniTimer has set isLoadingUni, so
        // checkIsNeedReOpenUni returns early.
        if (SpDelegate.agreePrivacy) {
            checkIsNeedReOpenUni()
        }
    }

    private fun initVM() {
        initViewModel(UniAppViewModel::class.java, true)
        mViewModel.init(this)
        mViewModel.setOnCacheCallBack(object : UniAppViewModel.OnCacheCallBack {
            override fun hasRunningCacheCallBack(
                json: String,
                bean: RunningCacheBean?,
                isManualCheck: Boolean,
                uniCallBack: DCUniMPJSCallback
            ) {
                try {
                    // No cache: a manual check opens the page with no JS reply, an automatic check
                    // replies {"error":"","hasRunningCache":false}.
                    if (bean == null) {
                        when (isManualCheck) {
                            true -> {
                                jsonToPage(json)
                            }
                            false -> {
                                //没有缓存
                                val response: MutableMap<String, Any> = mutableMapOf()
                                response["error"] = ""
                                response["hasRunningCache"] = false
                                uniCallBack.invoke(Gson().toJson(response))
                            }
                        }
                    } else {
                        // With a cache both kinds of check reply hasRunningCache true; only a
                        // manual check also keeps its JSON for the restart path in
                        // uniContinueCache.
                        runningCacheBean = bean
                        when (isManualCheck) {
                            true -> {
                                manualUniRunJson = json
                            }
                            false -> {

                            }
                        }
                        val response: MutableMap<String, Any> = mutableMapOf()
                        response["error"] = ""
                        response["hasRunningCache"] = true
                        uniCallBack.invoke(Gson().toJson(response))
                    }
                    // Reached only after the reply succeeds; any exception is logged, and the flag
                    // stays as it was.
                    isCheckingCache = false
                } catch (e: Exception) {
                    LogUtil.d(TAG, "hasRunningCacheCallBack -> ex = ${e.message}")
                }
            }
        })
    }

    override fun onDestroy() {
        //销毁多进程Uni容器
        iUniMp?.let {
            if (it.isRuning) {
                it.closeUniMP()
            }
        }
        //取消定时器
        countDownTimer?.cancel()
        DCUniMPSDK.getInstance().setOnUniMPEventCallBack(null)
        super.onDestroy()
    }

    /**
     * The page field decides the target: an empty page shows a toast and stops before any
     * view-model call, while an unknown page still generates location data but opens no screen.
     */
    private fun jsonToPage(json: String, isCache: Boolean = false) {
        val uniBasicRespBean = Gson().fromJson(json, UniBasicRespBean::class.java)
        if (uniBasicRespBean.page.isNullOrEmpty()) {
            Toast.makeText(this@UniAppActivity, "没有配置page", Toast.LENGTH_SHORT).show()
            return
        }
        if (isCache) {
            // With a cache, location data is built from the cached uniRunRespJson together with
            // the cache bean; if runningCacheBean is null that step is skipped, but routing still
            // happens.
            runningCacheBean?.let {
                mViewModel.genLocationStaticData(it.uniRunRespJson!!, isCache, runningCacheBean)
            }
        } else {
            mViewModel.genLocationStaticData(json, isCache)
        }
        when (uniBasicRespBean.page) {
            UniRouterEvent.PAGE_SPORTS -> {
                gotoRunActivity(mViewModel.getUniRunRespBean(json))
            }
            UniRouterEvent.PAGE_GPS_TEACHER -> {
                gotoGpsSignActivity(mViewModel.getGpsSignRespBean(json), GpsSignActivity.GPS_SIGN_TEACHER)
            }
            UniRouterEvent.PAGE_GPS_ACTIVITY -> {
                gotoGpsSignActivity(mViewModel.getGpsSignRespBean(json), GpsSignActivity.GPS_SIGN_ACTIVITY)
            }
        }
    }

    private fun gotoGpsSignActivity(resp: UniSignRespBean, signGpsType: Int) {
        // The check uses the app-wide UniversityApplication.userInfo, not a field of resp.
        if (UniversityApplication.userInfo == null) {
            Toast.makeText(this, "没有用户数据", Toast.LENGTH_SHORT).show()
            LogUtil.d(TAG, "buildNetServerInfo() -> 没有用户数据]")
            return
        }
        val info = resp.info
        //直接跳转界面进行Gps打卡
        val intent = Intent(this@UniAppActivity, GpsSignActivity::class.java)
        intent.putExtra("signGpsResp", info)
        // signGpsType is one of the two GpsSignActivity constants chosen in jsonToPage, teacher or
        // activity.
        intent.putExtra("signGpsType", signGpsType)
        startActivity(intent)
    }

    private fun gotoRunActivity(resp: UniRunRespBean) {
        if (resp.userInfo == null) {
            Toast.makeText(this, "没有用户数据", Toast.LENGTH_SHORT).show()
            LogUtil.d(TAG, "buildNetServerInfo() -> 没有用户数据]")
            return
        }
        val serData = resp.data
        // "free" starts free running even without rule data, only leaving out serRuleCondition;
        // "range" needs data; every other type, null included, goes to point running and also
        // needs data.
        when (resp.type) {
            "free" -> {
                //自由跑
                val intent = Intent(this@UniAppActivity, FreeRunningActivity::class.java)
                serData?.let {
                    intent.putExtra("serRuleCondition", it.getFreeRuleCondition())
                }
                intent.putExtra("userInfo", resp.userInfo)
                startActivity(intent)
            }
            "range" -> {
                //范围跑
                if (serData == null) {
                    Toast.makeText(this, "没有规则数据，请检查是否有配置", Toast.LENGTH_SHORT).show()
                    return
                } else {
                    val intent =
                        Intent(this@UniAppActivity, RangeRunningActivity::class.java)
                    intent.putExtra("serRuleCondition", serData.getRangeRuleCondition())
                    intent.putExtra(
                        "rangeLatLngJson",
                        mViewModel.getRangeLatLngJson(serData.rangeRunningRegion)
                    )
                    intent.putExtra("userInfo", resp.userInfo)
                    startActivity(intent)
                }
            }
            else -> {
                if (serData == null) {
                    Toast.makeText(this, "没有规则数据，请检查是否有配置", Toast.LENGTH_SHORT).show()
                    return
                } else {
                    val intent =
                        Intent(this@UniAppActivity, PointRunningActivity::class.java)
                    intent.putExtra("serRuleCondition", serData.getPointRuleCondition())
                    intent.putExtra(
                        "rangeLatLngJson",
                        mViewModel.getRangeLatLngJson(serData.signRunningRegion)
                    )
                    // Sign points travel as a parcelable list next to the region JSON from
                    // signRunningRegion.
                    intent.putParcelableArrayListExtra("pointLatLng", serData.signPoint)
                    intent.putExtra("userInfo", resp.userInfo)
                    startActivity(intent)
                }
            }
        }
    }

    private fun uniContinueCache(data: String) {
        // A null bean or a null IsContinueRunning changes nothing, so the kept cache and JSON stay
        // for a later event.
        val bean = Gson().fromJson(data, UniContinueRunRespBean::class.java)
        bean?.IsContinueRunning?.let { isContinueRunning ->
            if (isContinueRunning) {
                //继续跑
                runningCacheBean?.let {
                    // Continue reopens the page from the cached JSON with isCache true; with no
                    // cache kept, nothing opens.
                    jsonToPage(it.uniRunRespJson!!, true)
                }
            } else {
                //重新跑
                if (manualUniRunJson.isNotEmpty()) {
                    // Restart opens the kept go-to-run JSON, if any, then clears the stored cache
                    // for the current userID.
                    jsonToPage(manualUniRunJson, false)
                }
                mViewModel.clearRunningCacheData(UniversityApplication.userID)
            }
            // Both branches end here, so the cache and kept JSON are used at most once.
            runningCacheBean = null
            manualUniRunJson = ""
        }
    }

    private fun launchUniTimer() {
        LogUtil.d(TAG, "launchUniTimer()")
        isLoadingUni = true
        // With a 1000 ms total and 1000 ms interval, onFinish fires after about one second; if the
        // SDK is not yet initialized, launchUniTimer runs again and replaces countDownTimer, so
        // polling repeats each second and isLoadingUni stays true.
        countDownTimer = object : CountDownTimer(1000, 1000) {
            override fun onTick(millisUntilFinishTime: Long) {}
            override fun onFinish() {
                when (DCUniMPSDK.getInstance().isInitialize) {
                    true -> {
                        // launchUni result is kept so later resumes can check isRuning and token
                        // events can be sent.
                        iUniMp = launchUni()
                        isLoadingUni = false
                    }
                    false -> {
                        launchUniTimer()
                    }
                }
            }
        }
        countDownTimer?.start()
    }

    /**
     * EventBus subscriber that forwards the token JSON into the mini program; before the first
     * launch iUniMp is null and the event is dropped.
     */
    @Subscribe
    fun refreshToken(event: TokenEvent) {
        iUniMp?.apply {
            sendUniMPEvent(UniRouterEvent.EVENT_REFRESH_TOKEN, event.json)
        }
    }


    /**
     * Relaunch happens when no handle exists, when the handle reports not running, or when
     * querying isRuning throws.
     */
    private fun checkIsNeedReOpenUni() {
        if (isLoadingUni) {
            LogUtil.d(TAG, "checkIsNeedReOpenUni() -> isLoadingUni = true")
            return
        }
        LogUtil.d(TAG, "checkIsNeedReOpenUni() -> reloading...")
        if (iUniMp == null) {
            launchUniTimer()
        } else {
            try {
                if (iUniMp?.isRuning == false) launchUniTimer()
            } catch (e: Exception) {
                LogUtil.e(TAG, "ex -> ${e.message}")
                launchUniTimer()
            }
        }
    }

    private fun showPrivacyDialog() {
        // The same dialog instance is reused, but the listener is set again on each call.
        if (null == dialogFragment) dialogFragment = PrivacyDialogFragment()
        dialogFragment!!.also {
            it.setOnPrivacyClickListener(object : PrivacyDialogFragment.OnPrivacyClickListener {
                override fun onClickAgree() {
                    // The flag is stored before launching, so later onCreate and onResume calls
                    // skip the dialog and can relaunch.
                    SpDelegate.agreePrivacy = true
                    launchUniTimer()
                    dismissPrivacyDialog()
                }

                override fun onClickDisAgree() {
                    dismissPrivacyDialog()
                    // Refusing dismisses the dialog and then exits the whole app through
                    // ActivityStackManager.
                    ActivityStackManager.getManager().exitApp(this@UniAppActivity)
                }
            })
            it.showAllowingStateLoss(supportFragmentManager, "PrivacyDialogFragment")
        }
    }

    private fun dismissPrivacyDialog() {
        dialogFragment?.dismissAllowingStateLoss()
    }

}
