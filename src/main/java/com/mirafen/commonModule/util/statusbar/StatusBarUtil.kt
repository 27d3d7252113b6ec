/*
 * Styles an activity window's status bar: a solid color, or dark icons on a light background.
 */
package com.mirafen.commonModule.util.statusbar

import android.app.Activity
import android.view.View
import android.view.WindowManager

object StatusBarUtil {

    /**
     * 设置状态栏颜色
     */
    fun setTranslucentStatus(activity: Activity, color: Int) {
        val window = activity.window
        // Translucent status must be cleared and system bar backgrounds enabled, or statusBarColor
        // has no effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = color
    }

    /**
     * 状态栏使用深色文字
     */
    fun StatusBarLightMode(activity: Activity) {
        val decorView = activity.window.decorView
        // OR adds the light flag while keeping the visibility flags already set.
        decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
}
