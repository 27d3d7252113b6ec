/*
 * Property delegate bound to one key in the private "sp_config" preferences file. The file opens
 * lazily on first access, so ApplicationProvider.appContext must be set before then. The type of
 * default picks the accessor; only String and Boolean are handled, and any other type throws
 * IllegalArgumentException on read or write.
 */
package com.mirafen.commonModule.sp

import android.content.Context
import com.mirafen.commonModule.application.ApplicationProvider
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * SharedPreferences 属性委托
 */
class SharedPref<T>(private val key: String, private val default: T) : ReadWriteProperty<Any?, T> {

    private val prefs by lazy {
        ApplicationProvider.appContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    }

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = when (default) {
        is String -> prefs.getString(key, default)
        is Boolean -> prefs.getBoolean(key, default)
        else -> throw IllegalArgumentException("Unsupported type for $key")
    } as T

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val editor = prefs.edit()
        when (value) {
            is String -> editor.putString(key, value)
            is Boolean -> editor.putBoolean(key, value)
            else -> throw IllegalArgumentException("Unsupported type for $key")
        }
        // apply updates memory at once and writes to disk in the background.
        editor.apply()
    }

    companion object {
        private const val FILE_NAME = "sp_config"
    }
}
