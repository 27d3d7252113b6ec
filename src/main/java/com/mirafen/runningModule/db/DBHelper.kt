/*
 * Builds one Room database with the application context the first time getInstance() is called,
 * then keeps it and hands out its RunCacheDao.
 */
package com.mirafen.runningModule.db

import androidx.room.Room
import com.mirafen.commonModule.application.ApplicationProvider
import com.mirafen.runningModule.db.dao.RunCacheDao

class DBHelper {

    private val runDataBaseHelper: RunDataBaseHelper = Room.databaseBuilder(
        ApplicationProvider.appContext,
        RunDataBaseHelper::class.java, RunDataBaseHelper.DB_NAME + ".db"
    ).build()

    companion object {
        @JvmStatic
        @Volatile
        private var instance: DBHelper? = null

        // Synchronized, so concurrent first calls create only one helper and therefore only one
        // database.
        @Synchronized
        fun getInstance(): DBHelper {
            return instance ?: DBHelper().also {
                instance = it
            }
        }
    }

    fun getRunningCacheDao(): RunCacheDao {
        return runDataBaseHelper.runCacheDao()
    }
}
