package com.mirafen.runningModule.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.mirafen.runningModule.bean.db.RunningCacheBean

/**
 * insertCache aborts with a constraint error on a duplicate primary key, while updateCache
 * replaces the whole row and inserts it when absent. Deletes match by primary key and do nothing
 * when no row matches. A null userId in queryCacheList matches no rows, since SQL '= NULL' is
 * never true.
 */
@Dao
interface RunCacheDao {

    /**
     * 插入一条运动记录缓存
     *
     * @param bean 运动记录item数据
     * @return id
     *
     */
    @Insert
    fun insertCache(bean: RunningCacheBean): Long

    /**
     * 更新一条运动记录的缓存
     *
     * @param cacheBean 运动记录bean
     *
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun updateCache(cacheBean: RunningCacheBean)

    /**
     * 删除一条运动记录的缓存
     *
     * @param caches 运动记录bean
     *
     */
    @Delete
    fun deleteCache(caches: RunningCacheBean)

    /**
     * 根据id删除运动记录缓存
     *
     * @param id 运动缓存id
     *
     */
    @Query(value = "DELETE FROM ${RunningCacheBean.TABLE_NAME} WHERE ${RunningCacheBean.COLUMN_ID} = :id")
    fun deleteCacheById(id: Long)

    /**
     * 删除多条运动记录缓存
     *
     * @param caches 运动记录数据list
     *
     */
    @Delete
    fun deleteCacheList(caches: List<RunningCacheBean>)

    /**
     * 根据用户id删除记录
     *
     * @param userId uid
     *
     */
    @Query(value = "DELETE FROM ${RunningCacheBean.TABLE_NAME} WHERE ${RunningCacheBean.COLUMN_USER_ID} = :userId")
    fun clearRunningCacheData(userId: String)

    /**
     * 查询数据库运动记录缓存
     * @param status 上传状态响应码
     * @param userId uid
     * @return cache 运动记录数据
     *
     */
    @Query("SELECT * FROM ${RunningCacheBean.TABLE_NAME} WHERE ${RunningCacheBean.COLUMN_RET_CODE} = :status AND ${RunningCacheBean.COLUMN_USER_ID} = :userId")
    suspend fun queryCacheList(status: Int, userId: String?): List<RunningCacheBean>?
}
