/*
 * Shows a date picker limited to 2020–2029 and computes layout params for images laid out count
 * per row across the screen width. The image width is the screen width minus the converted
 * spacing, split evenly. The height is that width, less the converted left margin, times scale.
 */
package com.mirafen.commonModule.widget

import android.content.Context
import android.widget.RelativeLayout
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.mirafen.commonModule.ext.dip2px
import java.util.Calendar

object ViewUtil {
    /**
     * 显示选择时间dialog
     * [onTimeSelectListener]时间回调监听
     */
    fun showTimePickerView(context: Context, onTimeSelectListener: OnTimeSelectListener) {
        // 时间选择器

        val endCalendar = Calendar.getInstance()
        val startCalendar = Calendar.getInstance()

        // Calendar months are zero-based, so 0 is January and 11 is December; fields not set here
        // keep the current time.
        startCalendar.set(2020, 0, 1)
        endCalendar.set(2029, 11, 31)

        TimePickerBuilder(context, onTimeSelectListener)
                .setType(booleanArrayOf(true, true, true, false, false, false))
                .setRangDate(startCalendar, endCalendar)
                .build()
                .show()
    }

    /**
     * [left]距离左右两边的距离
     * [imageToBoundarySize]item间图片左右间距累加
     */
    fun getImageParams(context: Context, count: Int, scale: Double, left: Float,
                       imageToBoundarySize: Float): RelativeLayout.LayoutParams {
        // For example, width 1080 px, spacing converted to 60 px and count 3 give 340 px. With
        // left converted to 20 px and scale 1.0, the height is 320 px.
        val size = (context.resources.displayMetrics.widthPixels - context.dip2px(imageToBoundarySize)) / count
        val layoutParams = RelativeLayout.LayoutParams(size, ((size - context.dip2px(left)) * scale).toInt())
        // Each image is centred horizontally inside its parent RelativeLayout.
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        return layoutParams
    }
}
