/*
 * Room database with a single running-cache table. DBHelper uses DB_NAME plus ".db" as the file
 * name when it builds the database.
 */
package com.mirafen.runningModule.db

import androidx.room.Database
import androidx.room.RoomDatabase
import com.mirafen.runningModule.bean.db.RunningCacheBean
import com.mirafen.runningModule.db.dao.RunCacheDao

@Database(
    entities = [RunningCacheBean::class],
    version = RunDataBaseHelper.DB_VERSION
)
abstract class RunDataBaseHelper : RoomDatabase() {
    abstract fun runCacheDao(): RunCacheDao

    companion object {
        const val DB_VERSION = 1
        const val DB_NAME = "Running_DB"
    }
}
