/*
 * Toast shortcuts that use the application context, callable on any String, plus a check that GPS
 * or network location is switched on.
 */
package com.mirafen.commonModule.ext

import android.content.Context
import android.location.LocationManager
import android.widget.Toast

import com.mirafen.commonModule.application.CommonApplication

/**
 * 扩展Toast 调用只需： "测试共有扩展函数".toastShort()即可
 * 所以扩展函数都是通过类.函数名的方式 调用相关的方法
 */
fun String.toastShort() = Toast.makeText(CommonApplication.appContext, this, Toast.LENGTH_SHORT).show()

fun String.toastLong() = Toast.makeText(CommonApplication.appContext, this, Toast.LENGTH_LONG).show()

/**
 * 获取定位是否可用
 */
fun Context.isLocationEnable(): Boolean {
    val locationManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    // Either provider is enough, so a device with only network location still counts as enabled.
    return gpsEnabled || networkEnabled
}
