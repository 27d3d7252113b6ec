/*
 * Thin wrappers over android.util.Log; only v uses the fixed tag "LogUtil", the others take the
 * caller's tag.
 */
package com.mirafen.commonModule.util

import android.util.Log

/**
 * 日志工具：按标签输出到 Logcat
 */
object LogUtil {
    private const val TAG = "LogUtil"

    fun v(msg: String) {
        Log.v(TAG, msg)
    }

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
