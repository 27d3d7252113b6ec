/*
 * Shows the splash layout for two seconds, then opens UniAppActivity and closes itself. A relaunch
 * that only brings the running task forward finishes at once without showing anything.
 */
package com.mirafen.zz.activity.splash

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import com.mirafen.commonModule.base.BaseActivity
import com.mirafen.commonModule.ext.setInnerMode
import com.mirafen.zz.R
import com.mirafen.zz.activity.uni.UniAppActivity

class SplashActivity : BaseActivity() {

    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Launched again while the app is already running: just bring the existing task forward
        if (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
            finish()
            return
        }
        setInnerMode()
        setContentView(R.layout.activity_splash)
        startUniAppActivity()
    }


    override fun onDestroy() {
        // Cancelling here stops a splash that closes early from still opening UniAppActivity when
        // the timer would have ended.
        countDownTimer?.cancel()
        super.onDestroy()
    }

    private fun startUniAppActivity() {
        // Runs 2000 ms in total with 1000 ms ticks. The ticks do nothing, and only onFinish acts.
        countDownTimer = object : CountDownTimer(2000, 1000) {
            override fun onTick(millisUntilFinishTime: Long) {
            }

            override fun onFinish() {
                startActivity(Intent(this@SplashActivity, UniAppActivity::class.java))
                finish()
            }
        }
        countDownTimer?.start()
    }

    companion object {
        private const val TAG = "SplashActivity"
    }
}
