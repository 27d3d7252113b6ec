/*
 * Holds the state of a finished run, builds the upload request from it, sends it, and keeps a
 * local cache row in step with the result. Callers pass a context to init, store the run info and
 * the cache bean through the setters, build a request with getUploadRunInfoReqVo, and then pass it
 * to apiUploadRunInfoReq. A 401 reply starts a token refresh that updates the shared token in
 * UniversityApplication and NetService and then sends the same request again. After a successful
 * upload the cached row is deleted. After a failure the request is written into the cached row.
 * Observers follow progress through loadState as Loading, Success or Fail.
 */
package com.mirafen.zz.activity.student.viewmodel

import android.content.Context
import android.content.Intent
import android.widget.Toast

import com.google.gson.Gson
import com.mirafen.commonModule.base.BaseViewModel
import com.mirafen.commonModule.ext.launch
import com.mirafen.commonModule.module.LoadState
import com.mirafen.commonModule.util.LogUtil
import com.mirafen.runningModule.bean.RunRealTimeInfo
import com.mirafen.runningModule.bean.UniUserInfoBean
import com.mirafen.runningModule.bean.db.RunningCacheBean
import com.mirafen.runningModule.bean.req.UploadRunInfoReqVo
import com.mirafen.runningModule.model.RunningCacheModel
import com.mirafen.runningModule.rule.ServerRuleCondition
import com.mirafen.runningModule.service.LocationService
import com.mirafen.runningModule.service.RuleMediaVibratorService
import com.mirafen.runningModule.utils.CalculationUtils
import com.mirafen.zz.UniversityApplication
import com.mirafen.zz.api.NetService
import com.mirafen.zz.api.author.HttpAuthorApi
import com.mirafen.zz.api.run.HttpRunApi
import com.mirafen.zz.contants.RunTypeEnum
import com.mirafen.zz.event.TokenEvent

import java.math.BigDecimal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus

import retrofit2.HttpException

class RunningViewModel : BaseViewModel() {
    companion object {
        private const val TAG = "RunningViewModel"
    }

    /**
     * Live run data kept by the caller through the getter and setter below; no method in this
     * class reads it.
     */
    private var runRealTimeInfo: RunRealTimeInfo? = null

    fun getRunRealTimeInfo() = runRealTimeInfo
    fun setRunRealTimeInfo(runRealTimeInfo: RunRealTimeInfo?) {
        this.runRealTimeInfo = runRealTimeInfo
    }

    /**
     * Database row for this run; the cache helpers below read and change it, and they do nothing
     * while it is null.
     */
    private var cacheRunningCacheBean: RunningCacheBean? = null
    fun getCacheRunningCacheBean() = cacheRunningCacheBean
    fun setCacheRunningCacheBean(cacheRunningCacheBean: RunningCacheBean?) {
        this.cacheRunningCacheBean = cacheRunningCacheBean
    }

    /**
     * Used for the toasts and to stop the service, so init should run before those calls.
     */
    private var context: Context? = null
    fun init(context: Context) {
        this.context = context
    }

    internal fun onDestroy() {
        // If init was never called, onDestroy leaves RuleMediaVibratorService running.
        if (context != null) {
            context!!.stopService(Intent(context, RuleMediaVibratorService::class.java))
        }
    }

    /**
     * 把数据转为 vo
     */
    fun getUploadRunInfoReqVo(
        info: RunRealTimeInfo,
        totalDistance: BigDecimal,
        effectivePart: BigDecimal,
        kcal: Int,
        endTime: String,
        userInfo: UniUserInfoBean,
        serverRuleCondition: ServerRuleCondition?,
        dataIsEffective: Boolean = true,
        unEffectiveReason: String = ""
    ): UploadRunInfoReqVo {

        // 1：无规则 2：分段计分规则
        val scoringType = serverRuleCondition?.scoringType ?: 1
        // Segment mileage is computed only under rule type 2, and segmentMileage must then be
        // non-null or the !! throws; any other case sends 0.0.
        val totalRuleSegmentMileage = if (serverRuleCondition != null && scoringType == 2) {
            CalculationUtils.calculationTotalPart(
                totalDistance,
                serverRuleCondition.segmentMileage!!
            ).toDouble()
        } else {
            0.0
        }
        // Pace and mileage come from the run info, while totalDistance is a separate argument sent
        // in its own field.
        val avePace = info.averagePace.toDouble()
        val mileage = info.effectiveDistance.toDouble()
        // scoringType 为 1（无规则）时，默认为 1
        val score = if (scoringType == 1) {
            1
        } else {
            // effectivePart is cut toward zero, so 3.7 segments become a score of 3.
            effectivePart.toInt()
        }
        // The start time is read from LocationService's static field, not from the run info.
        val startTime = LocationService.startTime
        // Arguments are positional, so their order must match the UploadRunInfoReqVo constructor;
        // null ids become empty strings.
        return UploadRunInfoReqVo(
            avePace,
            kcal,
            mileage,
            score,
            endTime,
            startTime,
            info.gpsTotalDistance.toDouble(),
            serverRuleCondition?.limitationsGoalsSexInfoId ?: "",
            info.stepCount.toInt(),
            userInfo.paceRange.toInt(),
            info.latLngList,
            scoringType,
            userInfo.semesterId ?: "",
            info.signPointIdArray,
            totalDistance.toDouble(),
            totalRuleSegmentMileage,
            RunTypeEnum.getEnumType(info.runType).title,
            unEffectiveReason
        )
    }

    /**
     * 刷新 token 之后，执行上传上送的回调执行函数
     */
    private fun apiRefreshToken(vo: UploadRunInfoReqVo) {
        launch({
            LogUtil.d(TAG, "apiRefreshToken() -> 正在请求新的token")
            val accessToken =
                HttpAuthorApi.refreshToken(UniversityApplication.refreshToken)
            // An empty access token counts as a failed refresh. Otherwise the new token is posted
            // as JSON on EventBus, copied into the app's user info, and set on NetService as the
            // token type, a space, and the token.
            if (accessToken.accessToken.isNotEmpty()) {
                EventBus.getDefault().post(TokenEvent(Gson().toJson(accessToken)))
                UniversityApplication.userInfo?.accessToken = accessToken.accessToken
                UniversityApplication.userInfo?.tokenType = accessToken.tokenType
                UniversityApplication.userInfo?.refreshToken = accessToken.refreshToken
                NetService.token = "${accessToken.tokenType} ${accessToken.accessToken}"
                // The request is resent through the normal upload path, so another 401 starts one
                // more refresh.
                apiUploadRunInfoReq(vo)
            } else {
                loadState.postValue(LoadState.Fail())
            }
        }, {
            loadState.postValue(LoadState.Fail())
        })
    }

    /**
     * 上传上送
     */
    fun apiUploadRunInfoReq(vo: UploadRunInfoReqVo?) {
        // These checks run on the caller's thread before any coroutine starts.
        if (UniversityApplication.userInfo == null) {
            Toast.makeText(context, "没有用户数据，刷新token失败", Toast.LENGTH_SHORT).show()
            return
        }
        if (vo == null) {
            Toast.makeText(context, "没有上传数据，请重试", Toast.LENGTH_SHORT).show()
            return
        }
        LogUtil.d(TAG, "genUploadRunInfoVoReq() -> $vo")
        launch({
            loadState.postValue(LoadState.Loading("正在上传..."))
            val uploadRunningDetails = HttpRunApi.uploadRunningDetails(vo)
            if (uploadRunningDetails) {
                // 上传成功，从数据库中删除缓存
                uploadSuccessDeleteCacheDB()
                loadState.postValue(LoadState.Success())
            } else {
                // 上传失败，缓存到数据库中
                uploadFailSaveCacheDB(vo)
                loadState.postValue(LoadState.Fail())
            }
        }, {
            // Only an HTTP 401 leads to a token refresh; any other error posts Fail. In both cases
            // the request is then written to the cache.
            if (it is HttpException && it.code() == 401) {
                LogUtil.d(TAG, "apiUploadRunInfoReq -> error = ${it.message()}")
                apiRefreshToken(vo)
            } else {
                loadState.postValue(LoadState.Fail())
            }
            // 这里重复缓存看一下解决办法
            uploadFailSaveCacheDB(vo)
        })

    }

    /**
     * 上传失败存储到数据库中
     */
    @Synchronized
    private fun uploadFailSaveCacheDB(vo: UploadRunInfoReqVo) {
        // The work runs in GlobalScope on the IO dispatcher, so it is not cancelled with the
        // ViewModel. @Synchronized covers only the launch, not the coroutine body.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                if (cacheRunningCacheBean != null) {
                    // Fields that are already set are kept, so repeated failures keep the first
                    // request and its JSON.
                    if (cacheRunningCacheBean!!.uploadRunInfoReqVo == null) {
                        cacheRunningCacheBean!!.uploadRunInfoReqVo = vo
                    }
                    if (cacheRunningCacheBean!!.resultReqJson.isNullOrEmpty()) {
                        cacheRunningCacheBean!!.resultReqJson = Gson().toJson(vo)
                    }
                    // Status is set to 1 on every failed upload, even when the request fields were
                    // kept.
                    cacheRunningCacheBean!!.status = 1
                    RunningCacheModel.getInstance().updateCache(cacheRunningCacheBean!!)
                }
            } catch (e: Exception) {
                e.message?.let { LogUtil.e(TAG, it) }
            }
        }
    }

    /**
     * 上传上送成功，从数据库中删除缓存
     */
    @Synchronized
    private fun uploadSuccessDeleteCacheDB() {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                if (cacheRunningCacheBean != null) {
                    // A row without an id is left in the database.
                    cacheRunningCacheBean!!.id?.let {
                        RunningCacheModel.getInstance().deleteCacheById(it)
                    }
                }
            } catch (e: Exception) {
                e.message?.let { LogUtil.e(TAG, it) }
            }
        }
    }

    /**
     * 重试失败的时候，直接删除缓存
     */
    @Synchronized
    fun <T> giveUpRunningAndDeleteCache(block: () -> T) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                if (cacheRunningCacheBean != null) {
                    // Here a missing id makes the !! throw. The exception is only logged, and
                    // block is not called.
                    RunningCacheModel.getInstance().deleteCacheById(cacheRunningCacheBean!!.id!!)
                }
                // The callback runs on the main thread after the delete, or right away when there
                // is no cache bean.
                withContext(Dispatchers.Main) {
                    block()
                }
            } catch (e: Exception) {
                e.message?.let {
                    LogUtil.e(TAG, it)
                }
            }

        }
    }

}
