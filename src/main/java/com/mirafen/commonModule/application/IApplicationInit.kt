/*
 * Lifecycle hooks a startup module can receive; each defaults to doing nothing.
 */
package com.mirafen.commonModule.application

import android.content.Context

interface IApplicationInit {
    fun attachBaseContext(base: Context) {}
    fun onCreate() {}
    fun onLowMemory() {}
    fun onTrimMemory(level: Int) {}
    fun onTerminate() {}
}
