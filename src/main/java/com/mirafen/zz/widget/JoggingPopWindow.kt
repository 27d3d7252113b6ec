/*
 * Shows the run rules as a full-width popup at the bottom of the activity and dims the activity
 * window to half opacity while it is open. The dim is undone only in the dismiss listener, so
 * closing through the close icon, an outside touch or back all restore full opacity.
 */
package com.mirafen.zz.widget

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import androidx.appcompat.widget.AppCompatImageView
import com.mirafen.zz.R

/**
 * <p>   Description:  用于展示跑步类型PopWindow </p>
 * <p>   PackageName:   com.mirafen.zz.widget  </p>
 * <p>   ProjectName:   zz  </p>
 */
object JoggingPopWindow {

    fun showRunRolePopWindow(activity: Activity) {
        val view = View.inflate(activity, R.layout.layout_popu_runing_role, null)

        val closeIv = view.findViewById<AppCompatImageView>(R.id.iv_close)

        val menuPopupWindow = PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        // A background drawable is set so that outside touches and the back key can close the
        // popup.
        menuPopupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        //让点击事件回传给用户
        menuPopupWindow.isOutsideTouchable = true
        menuPopupWindow.isFocusable = true
        // The modified attributes are assigned back to the window, since changing the alpha field
        // on its own does not update the window.
        val params = activity.window.attributes
        params.alpha = 0.5f
        activity.window.attributes = params

        menuPopupWindow.setOnDismissListener {
            val params1 = activity.window.attributes
            params1.alpha = 1f
            activity.window.attributes = params1
        }
        // The popup uses the same enter and exit animation style as the phone popup.
        menuPopupWindow.animationStyle = R.style.main_menu_photo_anim

        closeIv.setOnClickListener { menuPopupWindow.dismiss() }

        //显示
        menuPopupWindow.showAtLocation(activity.window.decorView, Gravity.BOTTOM, 0, 0)
    }
}
