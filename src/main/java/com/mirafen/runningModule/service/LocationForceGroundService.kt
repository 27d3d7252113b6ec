/*
 * Turns a service into a foreground service that shows an ongoing notification, using an app name
 * and icon that the caller passes in. onStartCommand copies the start Intent's extras into fields.
 * On Android 8.0 and later it then calls showNotify, which passes the result of buildNotification
 * to startForeground. buildNotification looks up the NotificationManager and creates the channel
 * on first use, reusing both on later calls. Bound clients receive a LocalBinder whose getService
 * returns this instance, so they can call showNotify or buildNotification directly.
 */
package com.mirafen.runningModule.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Binder
import android.os.Build
import android.os.IBinder

/**
 * 前台服务：服务中调用startForeground(NotificationId, notification)让服务转前台，
 * 并显示一个带应用名称与图标的常驻通知。
 */
internal open class LocationForceGroundService : Service() {
    companion object {
        private const val TAG = "LocationForceGroundService"

        /**
         * A fixed id means that each later startForeground call replaces the same notification
         * instead of adding another one.
         */
        private const val LOC_NOTIFY_ID = 2001
        private const val NOTIFICATION_CHANNEL_NAME = "BackgroundLocation"

        /**
         * Callers put these extra keys on the start Intent.
         */
        const val KEY_APP_NAME = "KEY_APP_NAME"
        const val KEY_APP_ICON_RES_ID = "KEY_APP_ICON_RES_ID"
    }

    /**
     * Set after the first successful channel creation, so the channel is registered at most once
     * for each service instance.
     */
    private var isCreateChannel = false
    private var appName: String = ""
    private var appIconResId: Int = 0
    private var notificationManager: NotificationManager? = null

    override fun onBind(intent: Intent): IBinder {
        return mBinder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.apply {
            // The name changes only when the extra is present, while the icon falls back to 0 when
            // its extra is missing; the notification then shows the app's own icon.
            getStringExtra(KEY_APP_NAME)?.let { appName = it }
            appIconResId = getIntExtra(KEY_APP_ICON_RES_ID, 0)
        }

        // Android 8.0 以上启动 前台 服务 方式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showNotify()
        }

        // The start mode is the one the base Service class returns by default.
        return super.onStartCommand(intent, flags, startId)
    }

    fun showNotify() {
        // 将service切换为前台service,同时显示一个与该service相关的user-visible notification, 并且无法删除, 退出服务后会自动删除.
        startForeground(LOC_NOTIFY_ID, buildNotification())
    }

    fun buildNotification(): Notification {
        val builder: Notification.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The manager is fetched only on the first call and cached for later calls.
            notificationManager ?: run {
                notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            }
            // Using the package name as the channel id gives each host app its own channel.
            val CHANNEL_ID = packageName
            if (!isCreateChannel) {
                val notificationChannel =
                    NotificationChannel(CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
                notificationChannel.enableLights(true)
                notificationChannel.lightColor = Color.BLUE
                notificationChannel.setShowBadge(true)
                notificationManager!!.createNotificationChannel(notificationChannel)
                isCreateChannel = true
            }
            builder = Notification.Builder(applicationContext, CHANNEL_ID)
        } else {
            builder = Notification.Builder(applicationContext)
        }

        // An icon extra of 0 (or a missing one) selects the application's own icon; any other id,
        // for example a drawable id, is used as it is.
        builder.setSmallIcon(if (appIconResId != 0) appIconResId else applicationInfo.icon)
            .setContentTitle(appName)
            .setContentText("正在后台运行...")
            .setWhen(System.currentTimeMillis())

        return builder.build()
    }

    /**
     * Lets in-process clients get the running instance from the IBinder that onBind returns.
     */
    inner class LocalBinder : Binder(){
        fun getService(): LocationForceGroundService{
            return this@LocationForceGroundService
        }
    }
    private val mBinder = LocalBinder()
}
