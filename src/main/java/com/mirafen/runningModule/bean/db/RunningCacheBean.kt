package com.mirafen.runningModule.bean.db

import androidx.annotation.IntDef
import com.mirafen.runningModule.bean.RunRealTimeInfo
import com.mirafen.runningModule.bean.UniRunRespBean
import com.mirafen.runningModule.bean.req.UploadRunInfoReqVo

/**
 * 跑步过程的本地缓存记录
 */
data class RunningCacheBean(var id: Long? = null, var userId: String? = null,
                            var uniRunRespJson: String? = null,
                            var runProcessJson: String? = null,
                            var resultReqJson: String? = null,
                            @RunningStatus var status: Int = RunningStatus.RUNNING) {

    /**
     * Declared in the body rather than the constructor, so these three are left out of equals,
     * hashCode and copy; records with the same columns compare equal whatever these hold.
     */
    var uniRunRespBean: UniRunRespBean? = null

    var runRealTimeInfo: RunRealTimeInfo? = null

    var uploadRunInfoReqVo: UploadRunInfoReqVo? = null


    /**
     * SOURCE retention means only lint checks this; at runtime status is a plain Int and any value
     * can be stored.
     */
    @IntDef(value = [RunningStatus.RUNNING, RunningStatus.UPLOAD_FAIL, RunningStatus.COMPLETE])
    @Retention(AnnotationRetention.SOURCE)
    annotation class RunningStatus {
        companion object {
            const val RUNNING = 0
            const val UPLOAD_FAIL = 1
            const val COMPLETE = 2
        }
    }

    override fun toString(): String {
        return "RunningCacheBean(_ID=$id, userId=$userId, uniRunRespJson=$uniRunRespJson, runProcessJson=$runProcessJson, resultReqJson=$resultReqJson, status=$status)"
    }


}
