/*
 * Drops a click that comes within 300 ms of the previous click and passes the others to
 * onSingleClick. It measures time with SystemClock.uptimeMillis, which changes to the wall clock
 * don't affect.
 */
package com.mirafen.commonModule.widget

import android.os.SystemClock
import android.util.Log
import android.view.View

/**
 * 防点击过快,用该类代替OnClickListener
 */

abstract class OnSingleClickListener : View.OnClickListener {

    /**
     * 上次点击时间
     */
    private var mLastClickTime: Long = 0

    override fun onClick(v: View) {
        val currentTime = SystemClock.uptimeMillis()
        val elapsedTime = currentTime - mLastClickTime
        // The timestamp is updated even for a rejected click, so taps kept under 300 ms apart stay
        // suppressed.
        mLastClickTime = currentTime
        // For example, clicks at 1000 and 1250 ms differ by 250, so the second is dropped.
        if (elapsedTime <= MIN_CLICK_INTERVAL) {
            //如果时间间隔小于最小点击间隔,则判别为快速双击
            Log.i("fast double click", "fast double click")
            return
        }
        onSingleClick(v)
    }

    /**
     * 点击回调
     */
    abstract fun onSingleClick(v: View)

    companion object {
        //最小点击间隔
        private val MIN_CLICK_INTERVAL: Long = 300
    }
}
