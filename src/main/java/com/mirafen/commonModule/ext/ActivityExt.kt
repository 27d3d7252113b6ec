/*
 * Context and Activity helpers for status bar styling, dp/px conversion from the display density,
 * a step-sensor feature check and a lookup of running services by class name.
 */
package com.mirafen.commonModule.ext

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils

import androidx.core.content.ContextCompat

import com.mirafen.commonModule.R
import com.mirafen.commonModule.util.statusbar.StatusBarUtil

/**
 * 设置Activity的状态栏为内间模式
 */
fun Activity.setInnerMode() {
    StatusBarUtil.setTranslucentStatus(this, ContextCompat.getColor(this, R.color.white))
    StatusBarUtil.StatusBarLightMode(this)
}

/**
 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
 */
fun Context.dip2px(dpValue: Float): Int {
    val scale: Float = resources.displayMetrics.density //当前屏幕的像素密度,每英寸像素点
    // Adding 0.5 before truncating rounds positive values to the nearest pixel. For example, 10dp
    // at density 2.75 gives 27.5 + 0.5 = 28.
    return (dpValue * scale + 0.5f).toInt()
}

/**
 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
 */
fun Context.px2dip(pxValue: Float): Int {
    val scale: Float = resources.displayMetrics.density
    return (pxValue / scale + 0.5f).toInt()
}

/**
 * 判断当前系统是否有"步数传感器"
 */
fun Context.isSupportStepSensor(): Boolean {
    val pManager = this.packageManager
    // 获取是否存在计步传感器
    return pManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER)
            || pManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR)
}

/**
 * 验证某个Service是否正在运行
 */
fun Context.isServiceRunning(ServiceName: String): Boolean {
    // Null or empty names return false without querying the system.
    if (TextUtils.isEmpty(ServiceName)) {
        return false
    }
    val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    //获取系统中所有正在运行，且符合存在条件的服务
    val serviceInfos = am.getRunningServices(1000)
    for (info in serviceInfos) {
        // Compares the name against the fully qualified class name of each running service, for up
        // to 1000 entries.
        if (info.service.className == ServiceName) {
            return true
        }
    }
    return false
}
