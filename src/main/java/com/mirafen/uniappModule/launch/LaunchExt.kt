/*
 * Opens one fixed uni-app mini program from any Context and returns the SDK's IUniMP handle.
 */
package com.mirafen.uniappModule.launch

import android.content.Context

import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.sdk.Interface.IUniMP

fun Context.launchUni(pageName: String = ""): IUniMP = DCUniMPSDK.getInstance().openUniMP(this,"__UNI__DEAC2C5")
