/*
 * Turns JSON sent by a uni mini-program into state for the running module: it rebuilds cached
 * runs, writes shared network and user settings, and fills LocationService statics. checkCacheData
 * reads a user's two kinds of local run cache off the main thread. It patches the newest
 * unfinished run with the incoming user data and hands it to the registered OnCacheCallBack on the
 * main thread, then retries uploading stored results. init and setOnCacheCallBack must come first,
 * since toasts use the stored context and cache results reach the caller only through the
 * callback. getUniRunRespBean and getGpsSignRespBean parse a request and set the url, token and
 * user that later network calls read.
 */
package com.mirafen.zz.activity.uni.viewmodel

import android.content.Context
import android.widget.Toast

import com.google.gson.Gson
import com.mirafen.commonModule.base.BaseViewModel
import com.mirafen.commonModule.ext.launch
import com.mirafen.commonModule.util.LogUtil
import com.mirafen.runningModule.bean.RunRealTimeInfo
import com.mirafen.runningModule.bean.UniCacheRespBean
import com.mirafen.runningModule.bean.UniLatLngRespBean
import com.mirafen.runningModule.bean.UniRunRespBean
import com.mirafen.runningModule.bean.UniUserInfoBean
import com.mirafen.runningModule.bean.db.RunningCacheBean
import com.mirafen.runningModule.bean.req.UploadRunInfoReqVo
import com.mirafen.runningModule.model.RunningCacheModel
import com.mirafen.runningModule.service.LocationService
import com.mirafen.zz.UniversityApplication
import com.mirafen.zz.api.NetService
import com.mirafen.zz.api.run.HttpRunApi
import com.mirafen.zz.bean.AuthorTokenRespBean
import com.mirafen.zz.bean.UniSignRespBean

import io.dcloud.feature.unimp.DCUniMPJSCallback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import Otherwise
import WithData

class UniAppViewModel : BaseViewModel() {

    companion object {
        private const val TAG = "UniAppViewModel"
    }

    /**
     * Receiver of checkCacheData's outcome; while it is null the outcome is dropped without
     * notice.
     */
    private var onCacheCallBack: OnCacheCallBack? = null

    /**
     * Stored by init and used only as the context for toasts.
     */
    private var context: Context? = null

    fun init(context: Context) {
        this.context = context
    }

    fun setOnCacheCallBack(onCallBack: OnCacheCallBack) {
        onCacheCallBack = onCallBack
    }

    /**
     * 初始化数据
     */
    fun checkCacheData(
        json: String,
        uniCallBack: DCUniMPJSCallback,
        isManualCheck: Boolean = false
    ) {
        // Runs on a background coroutine; the callback, which opens pages and shows toasts, is
        // handed back on the main thread.
        // Any exception below, including malformed JSON, is only logged and no callback is made.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // A null parse result ends the work with no callback and no toast.
                val respBean = Gson().fromJson(json, UniCacheRespBean::class.java) ?: return@launch
                val userId: String
                // userId is set inside apply and becomes empty when userInfo or its id is null, so
                // the check below treats either case as missing user data.
                val userInfo = respBean.userInfo.apply {
                    userId = this?.id ?: ""
                }
                val baseUrl = respBean.baseUrl
                val authType = respBean.authType
                // Any missing field stops the check; only a manual check tells the user, and an
                // automatic one fails silently.
                if (userInfo == null || baseUrl.isNullOrEmpty() || authType.isNullOrEmpty() || userId.isEmpty()) {
                    if (isManualCheck) {
                        withContext(Dispatchers.Main) { Toast.makeText(context, "获取用户数据失败", Toast.LENGTH_SHORT).show() }
                        WithData(Unit)
                    } else Otherwise
                    return@launch
                }

                val runningCaches =
                    RunningCacheModel.getInstance().queryRunningCacheList(0, userId) // 1.单次跑步的信息
                val resultCaches =
                    RunningCacheModel.getInstance().queryRunningCacheList(1, userId) // 2.上传失败的跑步结果

                // 先处理运行详情
                val runningCacheBean: RunningCacheBean?
                if (!runningCaches.isNullOrEmpty()) {
                    // Only the first cached running entry is considered; any others are left as
                    // they are.
                    runningCacheBean = runningCaches[0]
                    // A damaged entry is still reported, with a null bean, so the caller goes on
                    // as if there were no cache, and then the entry is deleted.
                    if (runningCacheBean.uniRunRespJson.isNullOrEmpty() || runningCacheBean.runProcessJson.isNullOrEmpty()) {
                        withContext(Dispatchers.Main) {
                            onCacheCallBack?.hasRunningCacheCallBack(json, null, isManualCheck, uniCallBack)
                        }
                        // 状态结果集缺少必要 json 字符串录入，已损坏的数据
                        RunningCacheModel.getInstance().deleteRunningCacheByID(runningCacheBean.id!!)
                        // Returning here also skips the retry of failed result uploads below.
                        return@launch
                    }

                    val uniRunRespBean =
                        Gson().fromJson(runningCacheBean.uniRunRespJson, UniRunRespBean::class.java)

                    // If the stored request has no user info, nothing is reported to the callback.
                    if (uniRunRespBean.userInfo == null) return@launch
                    // The stored run takes the user, baseUrl and authType from the current JSON,
                    // so a resumed run uses the present login.
                    replaceJsonUserInfo(respBean, runningCacheBean, uniRunRespBean)
                    // Status 0 rebuilds live progress from runProcessJson; any other status
                    // restores the finished upload request from resultReqJson.
                    if (runningCacheBean.status == 0) {
                        runningCacheBean.runRealTimeInfo =
                            Gson().fromJson(runningCacheBean.runProcessJson, RunRealTimeInfo::class.java)
                    } else {
                        runningCacheBean.uploadRunInfoReqVo =
                            Gson().fromJson(runningCacheBean.resultReqJson, UploadRunInfoReqVo::class.java)
                    }
                } else {
                    runningCacheBean = null
                }

                // When there are no running caches, the callback still fires, with a null bean.
                withContext(Dispatchers.Main) {
                    onCacheCallBack?.hasRunningCacheCallBack(
                        json,
                        runningCacheBean,
                        isManualCheck,
                        uniCallBack
                    )
                }

                // Retries start only after the callback, and each entry's upload runs on its own.
                if (!resultCaches.isNullOrEmpty()) {
                    for (resultBean in resultCaches) {
                        apiUploadFailResultCacheData(resultBean)
                    }
                }
            } catch (e: Exception) {
                LogUtil.e(TAG, "ex = ${e.message}")
            }
        }
    }

    /**
     * 配置 json 数据内容
     */
    private fun replaceJsonUserInfo(
        resp: UniCacheRespBean,
        data: RunningCacheBean,
        uniRunRespBean: UniRunRespBean
    ) {
        // Both objects are changed in place; the new JSON is kept on the bean, and this method
        // does not write it back to the database.
        uniRunRespBean.userInfo = resp.userInfo
        uniRunRespBean.baseUrl = resp.baseUrl
        uniRunRespBean.authType = resp.authType
        data.uniRunRespBean = uniRunRespBean
        data.uniRunRespJson = Gson().toJson(uniRunRespBean)
    }

    /**
     * Synchronized because it writes process-wide statics that both parse methods set.
     */
    @Synchronized
    private fun buildNetServerInfo(
        userInfo: UniUserInfoBean?,
        url: String,
        tokenType: String
    ) {
        try {
            if (userInfo == null) {
                LogUtil.d(TAG, "buildNetServerInfo() -> 没有用户数据")
                Toast.makeText(context, "没有用户数据", Toast.LENGTH_SHORT).show()
                return
            }

            UniversityApplication.userInfo = userInfo
            NetService.url = url
            // The prefix comes from the request and the token from UniversityApplication, so a
            // tokenType of "Bearer" and a token of "abc" give "Bearer abc".
            NetService.token = "$tokenType ${UniversityApplication.token}"
        } catch (e: Exception) {
            LogUtil.d(TAG, "buildNetServerInfo() -> ex = [${e.message}]")
        }
    }

    fun genLocationStaticData(
        json: String,
        isCache: Boolean,
        cacheRunningCacheBean: RunningCacheBean? = null
    ) {
        // These statics are how LocationService gets the run request and the cached run to resume.
        LocationService.cacheCurUniServiceJson = json
        LocationService.cache = isCache
        LocationService.cacheRunningCacheBean = cacheRunningCacheBean
    }

    fun getUniRunRespBean(data: String): UniRunRespBean {
        val respBean = Gson().fromJson(data, UniRunRespBean::class.java)
        // realUserInfo is used here, whereas getGpsSignRespBean uses userInfo.
        val userInfo = respBean.realUserInfo
        // A missing baseUrl or authType throws here, before any shared state is written.
        val url = respBean.baseUrl!!
        val tokenType = respBean.authType!!
        buildNetServerInfo(userInfo, url, tokenType)
        return respBean
    }

    fun getGpsSignRespBean(data: String): UniSignRespBean {
        val respBean = Gson().fromJson(data, UniSignRespBean::class.java)
        val userInfo = respBean.userInfo
        val url = respBean.baseUrl!!
        val tokenType = respBean.authType!!
        buildNetServerInfo(userInfo, url, tokenType)
        return respBean
    }

    /**
     * Runs in a fire-and-forget coroutine, so the caller can't tell when the clear has finished.
     */
    fun clearRunningCacheData(userId: String) {
        GlobalScope.launch {
            RunningCacheModel.getInstance().clearRunningCacheData(userId)
        }
    }

    fun getRangeLatLngJson(rangeRunningRegion: ArrayList<ArrayList<UniLatLngRespBean>>?): String {
        // A null or empty region gives an empty string instead of "[]".
        return if (rangeRunningRegion != null && rangeRunningRegion.isNotEmpty()) {
            Gson().toJson(rangeRunningRegion)
        } else ""
    }

    fun refreshToken(tokenJson: String) {
        // A null parse result or an unset user leaves the stored tokens unchanged.
        Gson().fromJson(tokenJson, AuthorTokenRespBean::class.java)?.apply {
            if (UniversityApplication.userInfo == null) return
            UniversityApplication.userInfo?.accessToken = this.accessToken
            UniversityApplication.userInfo?.refreshToken = this.refreshToken
            UniversityApplication.userInfo?.tokenType = this.tokenType
        }
    }

    /**
     * Implemented by the host screen to resume or discard a cached run; it is always called on the
     * main thread.
     */
    interface OnCacheCallBack {
        fun hasRunningCacheCallBack(
            json: String,
            bean: RunningCacheBean?,
            isManualCheck: Boolean,
            uniCallBack: DCUniMPJSCallback
        )
    }

    /**
     * 上传结果没上传成功的数据--缓存
     */
    private fun apiUploadFailResultCacheData(cache: RunningCacheBean) {
        // An entry with no request body can't be uploaded, so it is removed instead.
        if (cache.resultReqJson.isNullOrEmpty()) {
            GlobalScope.launch {
                RunningCacheModel.getInstance().deleteRunningCacheByID(cache.id!!)
            }
            return
        }
        val result =
            Gson().fromJson(cache.resultReqJson, UploadRunInfoReqVo::class.java)
        LogUtil.d(TAG, "apiUploadFailResultCacheData() -> result cache = $result")
        // The second block receives any exception from the upload, and in that case the entry
        // stays cached for the next check.
        launch({
            val uploaded = HttpRunApi.uploadRunningDetails(result)
            // The entry is deleted only when the upload returns true; otherwise it is kept and
            // retried on a later checkCacheData.
            val deletion = if (uploaded) {
                WithData(GlobalScope.launch {
                    RunningCacheModel.getInstance().deleteRunningCacheByID(cache.id!!)
                })
            } else Otherwise
            when (deletion) {
                is Otherwise -> LogUtil.d(TAG, "apiUploadCacheReq -> { fail }")
                is WithData -> deletion.data
            }
        }, {
            LogUtil.d(TAG, "apiUploadCacheReq -> { ${it.message} }")
        })
    }

}
