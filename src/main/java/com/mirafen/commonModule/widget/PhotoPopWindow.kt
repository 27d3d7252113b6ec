/*
 * Shows a full-width bottom popup with album, camera and cancel options and dims the activity
 * window until the popup is dismissed. Album opens PictureSelector's multi-select image gallery,
 * limited to maxImageSize. Camera opens image capture. Both send their result back to the activity
 * under PictureConfig.CHOOSE_REQUEST, so the activity must handle that request code. Only cancel,
 * an outside tap or back dismisses the popup; picking album or camera leaves it open.
 */
package com.mirafen.commonModule.widget

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.mirafen.commonModule.R
import com.mirafen.commonModule.util.GlideEngine
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType

object PhotoPopWindow {

    fun showPhotoPopWindow(activity: Activity, maxImageSize: Int) {
        // 一个自定义的布局，作为显示的内容
        val contentView = View.inflate(activity, R.layout.layout_bottom_dialog, null)
        val photoTv = contentView.findViewById<TextView>(R.id.tv_album)
        val cameraTv = contentView.findViewById<TextView>(R.id.tv_camera)
        val cancelTv = contentView.findViewById<TextView>(R.id.tv_cancel)
        val popupWindow = PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // The transparent background lets the layout's own background show through.
        popupWindow.setBackgroundDrawable(ColorDrawable(0x00000000))

        // 设置外部可点击
        popupWindow.isOutsideTouchable = true
        // Focusable plus outside-touchable lets taps outside the popup, and the back key, dismiss
        // it.
        popupWindow.isFocusable = true

        //设置屏幕透明度
        val lp = activity.window.attributes
        // The dimming applies to the whole window and is reset to 1.0 only by the dismiss listener
        // below.
        lp.alpha = 0.5f
        activity.window.attributes = lp

        //在popWindow消失时，恢复透明度
        popupWindow.setOnDismissListener {
            val lp1 = activity.window.attributes
            lp1.alpha = 1.0f
            activity.window.attributes = lp1
        }

        // 设置动画
        popupWindow.animationStyle = R.style.main_menu_photo_anim

        // One listener serves all three views and switches on the clicked view's id.
        val onClickListener = View.OnClickListener { v ->
            when (v.id) {
                R.id.tv_album -> {
                    // Selection needs 1 to maxImageSize images shown in a 4-column grid, loaded
                    // with the Glide engine.
                    PictureSelector.create(activity)
                            .openGallery(PictureMimeType.ofImage())
                            .loadImageEngine(GlideEngine.createGlideEngine())
                            .maxSelectNum(maxImageSize)
                            .minSelectNum(1)
                            .imageSpanCount(4)
                            .selectionMode(PictureConfig.MULTIPLE)
                            .forResult(PictureConfig.CHOOSE_REQUEST)
                }
                R.id.tv_camera -> {
                    PictureSelector.create(activity)
                            .openCamera(PictureMimeType.ofImage())
                            .loadImageEngine(GlideEngine.createGlideEngine())
                            .forResult(PictureConfig.CHOOSE_REQUEST)
                }
                R.id.tv_cancel -> popupWindow.dismiss()
                else -> {

                }
            }
        }
        photoTv.setOnClickListener(onClickListener)
        cameraTv.setOnClickListener(onClickListener)
        cancelTv.setOnClickListener(onClickListener)

        // The popup is anchored to the decor view, so it sits at the screen bottom whatever view
        // is focused.
        popupWindow.showAtLocation(activity.window.decorView, Gravity.BOTTOM, 0, 0)
    }

}
