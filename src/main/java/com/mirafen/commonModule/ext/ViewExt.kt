/*
 * Turns a press-and-hold on a view into a timed countdown. A touch down starts a CountDownTimer of
 * delayMillis, each tick reports a growing count through onProgress, and onFinish fires once the
 * full delay has passed. Lifting, cancelling, or moving more than TOUCH_MAX pixels from the down
 * point stops the timer, resets count and calls onCancel. Because onTouch always returns true, the
 * view consumes every touch event.
 */
package com.mirafen.commonModule.ext

import android.os.CountDownTimer
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

@SuppressWarnings("all")
fun View.setOnLongClickTimeListener(
    delayMillis: Long,
    listener: IOnLongClickTimeListener?
) {
    this.setOnTouchListener(object : View.OnTouchListener {
        private val TOUCH_MAX = 50
        private var mLastMotionX = 0
        private var mLastMotionY = 0
        private var countDownTimer: CountDownTimer? = null
        var count: Int = 0
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            val x = event.x.toInt()
            val y = event.y.toInt()
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    mLastMotionX = x
                    mLastMotionY = y
                    // startCountDownTimer cancels first, so each press starts at count 0, and the
                    // listener also gets onCancel at the start of every press.
                    startCountDownTimer()
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    cancelCountDownTimer()
                }
                MotionEvent.ACTION_MOVE -> {
                    // Distance is measured from the down point, not from the previous move. Once
                    // the limit is passed, each further move calls cancel, and onCancel, again.
                    if (abs(mLastMotionX - x) > TOUCH_MAX || abs(mLastMotionY - y) > TOUCH_MAX) {
                        cancelCountDownTimer()
                    }
                }
            }
            return true
        }

        private fun startCountDownTimer() {
            this.cancelCountDownTimer()
            // The tick interval is a hundredth of the delay, giving about 100 onProgress calls per
            // full hold; for example, 2000 ms gives a 20 ms interval.
            val onProTime: Long = delayMillis / 100
            countDownTimer = object : CountDownTimer(delayMillis, onProTime) {
                override fun onTick(millisUntilFinishTime: Long) {
                    count++
                    listener?.onProgress(count)
                }

                override fun onFinish() {
                    listener?.onFinish()
                }
            }
            countDownTimer?.start()

        }

        private fun cancelCountDownTimer() {
            count = 0
            countDownTimer?.cancel()//取消定时器
            listener?.onCancel()
        }
    })
}
