/*
 * Wraps the running-cache DAO with logging and looks the DAO up from the DBHelper singleton on
 * every call instead of keeping it. The model is a lazily created singleton with no state of its
 * own, so every caller shares one instance.
 */
package com.mirafen.runningModule.model

import com.mirafen.commonModule.util.LogUtil
import com.mirafen.runningModule.bean.db.RunningCacheBean
import com.mirafen.runningModule.db.DBHelper

class RunningCacheModel {

    companion object {

        /** TAG  */
        private const val TAG = "RunningCacheModel"

        @JvmStatic
        @Volatile
        private var model: RunningCacheModel? = null

        /**
         * 获取Model 单例
         *
         * @return RunningCacheModel
         *
         */
        @Synchronized
        fun getInstance(): RunningCacheModel {
            return model ?: RunningCacheModel().also {
                model = it
            }
        }
    }

    /**
     * Suspends while Room runs the query, so it can be called from a coroutine. Rows must match
     * both the status code and the user id.
     */
    suspend fun queryRunningCacheList(status: Int, userId: String?): List<RunningCacheBean>? {
        LogUtil.d(TAG, "queryRunningCacheList() -> status = $status , userId = $userId")

        val dbHelper = DBHelper.getInstance()
        val cacheDao = dbHelper.getRunningCacheDao()
        val list = cacheDao.queryCacheList(status, userId)

        LogUtil.d(TAG, "queryRunningCacheList() -> list = ${list ?: ""}")

        return list
    }


    /**
     * Runs synchronously, and the database builder does not enable main-thread queries, so callers
     * must be off the main thread. A clash on the primary key aborts with an exception, unlike
     * updateCache.
     */
    fun insertRunningCache(bean: RunningCacheBean): Long {
        LogUtil.d(TAG, "insertRunningCache() -> bean = $bean")

        val dbHelper = DBHelper.getInstance()
        val id = dbHelper.getRunningCacheDao().insertCache(bean)

        LogUtil.d(TAG, "insertRunningCache() -> id = $id")

        return id
    }

    /**
     * The DAO uses a REPLACE insert, so a row whose key is not yet stored is inserted rather than
     * skipped.
     */
    fun updateCache(bean: RunningCacheBean) {
        LogUtil.d(TAG, "updateCache() -> bean = $bean")
        val dbHelper = DBHelper.getInstance()
        dbHelper.getRunningCacheDao().updateCache(bean)
    }

    fun deleteCacheById(id: Long) {
        LogUtil.d(TAG, "deleteCacheById() -> id = $id")
        val dbHelper = DBHelper.getInstance()
        dbHelper.getRunningCacheDao().deleteCacheById(id)
    }

    fun clearRunningCacheData(userId: String) {
        LogUtil.d(TAG, "clearRunningCacheData() -> userId = $userId")
        val dbHelper = DBHelper.getInstance()
        dbHelper.getRunningCacheDao().clearRunningCacheData(userId)
    }

    /**
     * Runs the same DAO query as deleteCacheById; only the log text differs.
     */
    fun deleteRunningCacheByID(id: Long) {
        LogUtil.d(TAG, "deleteRunningCacheByID() -> id = $id")
        val dbHelper = DBHelper.getInstance()
        dbHelper.getRunningCacheDao().deleteCacheById(id)
    }
}
