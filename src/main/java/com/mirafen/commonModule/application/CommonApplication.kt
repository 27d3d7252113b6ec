/*
 * Startup module that creates the shared local broadcast manager, starts crash reporting and
 * initializes ARouter, then destroys ARouter on terminate.
 */
package com.mirafen.commonModule.application

import android.app.Application

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.alibaba.android.arouter.launcher.ARouter
import com.tencent.bugly.crashreport.CrashReport

class CommonApplication : ApplicationInit() {
    companion object {
        lateinit var localBroadcastManager:LocalBroadcastManager
        var isDebugMode = false
        lateinit var appContext : Application
    }

    override fun onCreate() {
        super.onCreate()
        // Relies on ApplicationProvider assigning its appContext before forwarding onCreate.
        appContext = ApplicationProvider.appContext
        localBroadcastManager = LocalBroadcastManager.getInstance(appContext)
        CrashReport.initCrashReport(appContext, "YOUR_BUGLY_APP_ID", false)

        // isDebugMode must be set before this onCreate runs; logging and debug mode are switched
        // on ahead of init.
        if (isDebugMode) {
            //ARouter 初始化
            ARouter.openLog()
            ARouter.openDebug()
        }
        ARouter.init(appContext)
    }

    override fun onTerminate() {
        super.onTerminate()
        ARouter.getInstance().destroy()
    }
}
