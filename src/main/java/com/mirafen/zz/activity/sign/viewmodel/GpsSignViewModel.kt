/*
 * Holds the state for the GPS sign-in screen. apiGpsSign sends a request that turns GPS sign-in on
 * or off. It reports progress through the inherited loadState and the server reply through
 * eduSignRespLiveData. init must be called with a Context before onDestroy, because onDestroy uses
 * that Context to stop the vibrator service.
 */
package com.mirafen.zz.activity.sign.viewmodel

import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import com.mirafen.commonModule.base.BaseViewModel
import com.mirafen.commonModule.ext.launch
import com.mirafen.commonModule.module.LoadState
import com.mirafen.commonModule.util.LogUtil
import com.mirafen.runningModule.service.RuleMediaVibratorService
import com.mirafen.zz.activity.sign.GpsSignActivity
import com.mirafen.zz.api.edu.HttpEduApi
import com.mirafen.zz.bean.EduGpsSignReqBean
import com.mirafen.zz.bean.EduGpsSignRespBean

class GpsSignViewModel : BaseViewModel() {
    var context: Context? = null

    val eduSignRespLiveData = MutableLiveData<EduGpsSignRespBean>()

    companion object {
        private const val TAG = "GpsAttendanceViewModel"
    }

    fun init(context: Context) {
        this.context = context
    }

    internal fun onDestroy() {
        // Does nothing if init was never called, since context then stays null.
        context?.let { it.stopService(Intent(it, RuleMediaVibratorService::class.java)) }
    }


    /**
     * 开启或关闭gps签到
     */
    fun apiGpsSign(
        id: String,
        latitude: Double,
        longitude: Double,
        radius: Int,
        isGpsSwitchOpen: Boolean,
        signGpsType: Int
    ) {
        val gpsReq = EduGpsSignReqBean(id, latitude, longitude, radius)
        LogUtil.d(TAG, "apiGpsSign() -> $gpsReq")
        launch({
            // When isGpsSwitchOpen is false the opening message is shown, otherwise the closing
            // one.
            loadState.postValue(LoadState.Loading(if (!isGpsSwitchOpen) "正在开启签到" else "正在关闭签到"))
            // A signGpsType equal to GpsSignActivity.GPS_SIGN_TEACHER uses the teacher endpoint,
            // and every other value falls through to the activity endpoint.
            val gpsSignResp = when (signGpsType) {
                GpsSignActivity.GPS_SIGN_TEACHER -> {
                    HttpEduApi.teacherGpsSwitch(gpsReq)
                }
                else -> {
                    HttpEduApi.activityGpsSwitch(gpsReq)
                }
            }
            LogUtil.d(TAG, "apiGpsSign()  resp -> $gpsSignResp")
            eduSignRespLiveData.postValue(gpsSignResp)
            loadState.postValue(LoadState.Success())
        },{
            // On failure only the Fail state is posted, so eduSignRespLiveData keeps its previous
            // value.
            loadState.postValue(LoadState.Fail())
        })
    }
}
