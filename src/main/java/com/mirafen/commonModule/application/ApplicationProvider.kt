/*
 * Application class that runs the platform's handling of each lifecycle callback first and then
 * forwards it to ApplicationInitDelegate, publishing itself as appContext for modules.
 */
package com.mirafen.commonModule.application

import android.app.Application
import android.content.Context

import androidx.multidex.MultiDexApplication

open class ApplicationProvider : MultiDexApplication() {
    companion object {
        lateinit var appContext: Application
    }

    override fun onCreate() {
        super.onCreate()
        // Set before modules receive onCreate so they can read it; during attachBaseContext it is
        // still uninitialized and reading it throws.
        appContext = this

        ApplicationInitDelegate.reorder()
        ApplicationInitDelegate.onCreate()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        ApplicationInitDelegate.attachBaseContext(base)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        ApplicationInitDelegate.onLowMemory()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        ApplicationInitDelegate.onTrimMemory(level)
    }

    override fun onTerminate() {
        super.onTerminate()
        ApplicationInitDelegate.onTerminate()
    }
}
