/*
 * Gives a one-shot alert each time the service is started: a 1500 ms vibration, plus an optional
 * sound resource. onStartCommand vibrates first and then plays the sound if the Intent carries a
 * nonzero resource id. A new sound first stops and releases any player that is still active.
 * onDestroy stops the media and cancels the vibration. The service cannot be bound, and
 * START_REDELIVER_INTENT makes the system deliver the last Intent again if the process is killed.
 */
package com.mirafen.runningModule.service

import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.os.IBinder
import android.os.Vibrator

import com.mirafen.commonModule.application.CommonApplication
import com.mirafen.commonModule.util.LogUtil

import Otherwise
import WithData

/**
 * 音频 & 震动Service
 */
internal class RuleMediaVibratorService : Service() {
    companion object {
        private const val TAG = "RuleMediaVibratorService"

        // 震动时长
        private const val VIBRATOR_TIME: Long = 1500L

        const val KEY_MEDIA_RES_ID = "KEY_MEDIA_RES_ID"
    }

    /**
     * The Vibrator comes from the application context and is obtained once, when the service is
     * constructed.
     */
    private val vibrator = CommonApplication.appContext.getSystemService(Service.VIBRATOR_SERVICE) as Vibrator
    private var mediaPlayer: MediaPlayer? = null

    override fun onCreate() {
        super.onCreate()
        LogUtil.d(TAG, "onCreate")
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        LogUtil.d(TAG, "onStartCommand")

        startVibrator()

        // A value of 0 (or a missing extra) means vibration only, with no sound.
        val mediaResId = intent.getIntExtra(KEY_MEDIA_RES_ID, 0)
        if (mediaResId != 0) {
            playerMedia(mediaResId)
        }

        return START_REDELIVER_INTENT
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        stopMedia()
        stopVibrator()

        super.onDestroy()
    }

    private fun startVibrator() {
        if (vibrator.hasVibrator()) {
            vibrator.vibrate(VIBRATOR_TIME)
            WithData(Unit)
        } else {
            Otherwise
        }
    }

    private fun stopVibrator() {
        if (vibrator.hasVibrator()) {
            vibrator.cancel()
            WithData(Unit)
        } else {
            Otherwise
        }
    }

    private fun playerMedia(resId: Int) {
        // Releasing any earlier player means only one sound plays at a time when the service is
        // started repeatedly.
        stopMedia()
        // create returns null if the resource cannot be prepared, and the apply block is then
        // skipped.
        mediaPlayer = MediaPlayer.create(this, resId)
        mediaPlayer?.apply {
            isLooping = false
            start()
        }
    }

    private fun stopMedia() {
        try {
            mediaPlayer?.let {
                if (it.isPlaying) {
                    it.pause()
                    it.stop()
                }
                it.release()
            }
        } catch (ex: Exception) {
            LogUtil.e(TAG, "pauseMedia() : ex = ${ex.message}")
        }
    }
}
