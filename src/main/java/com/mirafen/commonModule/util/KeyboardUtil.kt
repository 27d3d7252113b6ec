/*
 * Hides the soft keyboard when a touch lands outside the given EditText. It compares the event's
 * raw coordinates with the view's bounds, taken from its position in the window plus its size, and
 * asks the input method manager to hide the keyboard for the view's window token.
 */
package com.mirafen.commonModule.util

import android.app.Activity
import android.content.Context
import android.os.IBinder
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

object KeyboardUtil {
    /**
     * 点击其它区域隐藏键盘
     */
    fun hideKeyboard(event: MotionEvent, view: View?, activity: Activity) {
        try {
            // A null view or any view other than an EditText does nothing, so the keyboard stays
            // as it is.
            if (view != null && view is EditText) {
                val location = intArrayOf(0, 0)
                view.getLocationInWindow(location)
                val left = location[0]
                val top = location[1]
                // For example, a field at (40, 200) sized 300x60 spans x 40..340 and y 200..260.
                // The edges count as inside, so a touch at rawY 270 hides the keyboard and a touch
                // at rawY 260 does not.
                val right = left + view.width
                val bottom = top + view.height
                // 判断焦点位置坐标是否在控件内，如果不在，则隐藏键盘
                if (event.rawX < left || event.rawX > right || event.rawY < top || event.rawY > bottom) {
                    // 隐藏键盘
                    val token: IBinder = view.windowToken
                    (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                        .hideSoftInputFromWindow(
                            token,
                            InputMethodManager.HIDE_NOT_ALWAYS
                        )
                }
            }
        } catch (e: Exception) {
            // Any exception is printed and swallowed, so touch handling goes on.
            e.printStackTrace()
        }
    }
}
