/*
 * Context helpers that read the app's label and report whether the device's location services are
 * switched on.
 */
package com.mirafen.zz.ext

import android.content.Context
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.text.TextUtils

/**
 * 获取app名称
 */
fun Context.getAppName(): String {
    try {
        val packInfo = packageManager.getPackageInfo(packageName, 0)
        // Resolves the label through its resource id; any exception, such as a failed resource
        // lookup, makes the function return an empty string.
        return getString(packInfo.applicationInfo.labelRes)
    } catch (e: Exception) {
        return ""
    }
}

fun Context.isLocationServiceEnabled(locationManager: LocationManager): Boolean {
    // On API 19 and later the answer comes from the secure LOCATION_MODE setting: any mode other
    // than OFF counts as on, and a missing setting counts as off.
    return if (Build.VERSION.SDK_INT >= 19) { //4.4
        try {
            val locationMode =
                Settings.Secure.getInt(this.contentResolver, Settings.Secure.LOCATION_MODE)
            locationMode != Settings.Secure.LOCATION_MODE_OFF
        } catch (e: Settings.SettingNotFoundException) {
            false
        }
    } else {
        if (Build.VERSION.SDK_INT >= 28) {
            //适配9.0版本的位置检测
            locationManager.isLocationEnabled
        } else {
            val locationProviders = Settings.Secure.getString(
                this.contentResolver,
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED
            )
            // A non-empty list of allowed providers counts as on.
            !TextUtils.isEmpty(locationProviders)
        }
    }

}
