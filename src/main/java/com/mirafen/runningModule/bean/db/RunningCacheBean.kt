/*
 * Defines a Room entity for the running_cache table that keeps one run's state on the device as
 * three JSON strings, plus the owning user ID and a status code. A null id lets Room generate the
 * key on insert. A new record starts in RUNNING. The parsed forms of the JSON live only in the
 * @Ignore properties, which Room neither writes nor reads.
 */
package com.mirafen.runningModule.bean.db

import androidx.annotation.IntDef
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.mirafen.runningModule.bean.RunRealTimeInfo
import com.mirafen.runningModule.bean.UniRunRespBean
import com.mirafen.runningModule.bean.req.UploadRunInfoReqVo

/**
 * 跑步过程的本地缓存记录
 */
@Entity(tableName = RunningCacheBean.TABLE_NAME)
data class RunningCacheBean(@PrimaryKey(autoGenerate = true) @ColumnInfo(name = RunningCacheBean.COLUMN_ID) var id: Long? = null,
                            @ColumnInfo(name = RunningCacheBean.COLUMN_USER_ID) var userId: String? = null,
                            var uniRunRespJson: String? = null,
                            var runProcessJson: String? = null,
                            var resultReqJson: String? = null,
                            @ColumnInfo(name = RunningCacheBean.COLUMN_RET_CODE) @RunningStatus var status: Int = RunningStatus.RUNNING) {

    companion object {
        const val TABLE_NAME = "running_cache"
        /**
         * The id property is stored under this column name, not under a column called id.
         */
        const val COLUMN_ID = "_id"
        const val COLUMN_USER_ID = "user_id"
        /**
         * The status property is persisted under this column name, so queries on status must use
         * ret_code.
         */
        const val COLUMN_RET_CODE = "ret_code"
    }

    /**
     * Not stored, so a row loaded from the database has this null until code sets it; the same
     * holds for the two properties below.
     */
    @Ignore
    var uniRunRespBean: UniRunRespBean? = null

    @Ignore
    var runRealTimeInfo: RunRealTimeInfo? = null

    @Ignore
    var uploadRunInfoReqVo: UploadRunInfoReqVo? = null


    /**
     * With SOURCE retention this only guides lint; nothing checks the value at runtime, so any Int
     * can still be assigned and saved.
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

    /**
     * Prints only the constructor properties, with id labelled _ID to match its column.
     */
    override fun toString(): String {
        return "RunningCacheBean(_ID=$id, userId=$userId, uniRunRespJson=$uniRunRespJson, runProcessJson=$runProcessJson, resultReqJson=$resultReqJson, status=$status)"
    }


}
