/*
 * Tracks activities on one shared stack obtained from getManager; push and remove keep it current,
 * and exitApp pops and finishes each one from the top before killing the current process.
 */
package com.mirafen.commonModule.app

import android.app.Activity
import android.content.Context
import android.os.Process
import java.util.Stack

/**
 * Activity 栈管理
 */
class ActivityStackManager private constructor() {
    private val activityStack = Stack<Activity>()

    companion object {
        private val manager = ActivityStackManager()

        fun getManager(): ActivityStackManager = manager
    }

    fun push(activity: Activity) {
        activityStack.push(activity)
    }

    fun remove(activity: Activity) {
        activityStack.remove(activity)
    }

    /**
     * 结束所有 Activity 并退出进程
     */
    fun exitApp(context: Context?) {
        while (activityStack.isNotEmpty()) {
            activityStack.pop().finish()
        }
        // The kill comes after the loop so every tracked activity has had finish called first.
        Process.killProcess(Process.myPid())
    }
}
