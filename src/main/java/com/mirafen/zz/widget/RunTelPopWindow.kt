/*
 * Shows a bottom popup that offers to call a given phone number, with the same window dimming as
 * the run rules popup. The activity drops to half opacity while the popup is open and returns to
 * full opacity on any dismissal. Tapping the number opens the dialer filled in through ACTION_DIAL
 * and leaves the popup open, while cancel only dismisses it.
 */
package com.mirafen.zz.widget

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView
import com.mirafen.zz.R

/**
 * <p>   Description:   跑步中点击拨打电话的弹出框</p>
 * <p>   PackageName:   com.mirafen.zz.widget  </p>
 * <p>   ProjectName:   zz  </p>
 */
object RunTelPopWindow {

    fun showTelPopWindow(activity: Activity, phoneNumber: String) {
        val view = View.inflate(activity, R.layout.layout_run_tel_dialog, null)

        val tv_tel = view.findViewById<TextView>(R.id.tv_tel)
        val tv_cancel = view.findViewById<TextView>(R.id.tv_cancel)

        val menuPopupWindow = PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

        // The running_tel string is used as a format pattern, with the phone number as its only
        // argument.
        tv_tel.text = String.format(activity.getString(R.string.running_tel), phoneNumber)
        menuPopupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        //让点击事件回传给用户
        menuPopupWindow.isOutsideTouchable = true
        menuPopupWindow.isFocusable = true
        // Dimming is applied before the popup shows and is reversed in the dismiss listener below.
        val params = activity.window.attributes
        params.alpha = 0.5f
        activity.window.attributes = params

        menuPopupWindow.setOnDismissListener {
            val params1 = activity.window.attributes
            params1.alpha = 1f
            activity.window.attributes = params1
        }
        menuPopupWindow.animationStyle = R.style.main_menu_photo_anim
        // One listener serves both views and chooses what to do from the clicked view's id.
        val listener = View.OnClickListener { v ->
            when (v.id) {

                R.id.tv_cancel -> {
                    menuPopupWindow.dismiss()
                }
                R.id.tv_tel -> {
                    // ACTION_DIAL only fills in the dialer with the number, and the user still has
                    // to place the call.
                    activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phoneNumber}")))
                }

            }
        }
        tv_tel.setOnClickListener(listener)
        tv_cancel.setOnClickListener(listener)

        //显示
        menuPopupWindow.showAtLocation(activity.window.decorView, Gravity.BOTTOM, 0, 0)
    }
}
