/*
 * Hooks the uni-app mini-program SDK into the shared start-up: after the base onCreate runs, it
 * initializes the SDK with the capsule and background running turned off, and only logs the value
 * passed to the completion callback.
 */
package com.mirafen.uniappModule

import com.mirafen.commonModule.application.ApplicationInit
import com.mirafen.commonModule.application.ApplicationProvider
import com.mirafen.commonModule.util.LogUtil

import io.dcloud.feature.sdk.DCSDKInitConfig
import io.dcloud.feature.sdk.DCUniMPSDK

class UniApplication : ApplicationInit() {

    companion object {
        private const val TAG = "UniApplication"
    }

    override fun onCreate() {
        super.onCreate()
        val config = DCSDKInitConfig.Builder()
            .setCapsule(false)
            .setEnableBackground(false)
            .build()
        // 初始化SDK
        DCUniMPSDK.getInstance().initialize(ApplicationProvider.appContext, config
        ) { LogUtil.d(TAG,"onInitFinished----$it") }
    }
}
