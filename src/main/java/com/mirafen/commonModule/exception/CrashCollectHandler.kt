/*
 * Installs itself as the process-wide uncaught exception handler, keeping whichever handler was
 * set before. On a crash it shows a toast from a new looper thread, writes the exception message
 * to a log file, waits two seconds and exits the app. init must run first, since it sets the
 * context and defaultHandler that the other methods read.
 */
package com.mirafen.commonModule.exception

import android.content.Context
import android.os.Looper
import android.widget.Toast

import com.mirafen.commonModule.app.ActivityStackManager
import com.mirafen.commonModule.util.LogFileUtil

class CrashCollectHandler : Thread.UncaughtExceptionHandler {

    /**
     * 上下文
     */
    var context: Context? = null

    /**
     * 系统默认的UncaughtException处理类
     */
    var defaultHandler: Thread.UncaughtExceptionHandler? = null

    companion object {
        /**
         * 单例模式
         */
        val instance: CrashCollectHandler by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            CrashCollectHandler()
        }
    }


    fun init(pContext: Context) {
        context = pContext
        // Saved before replacing it, so a crash this class declines can still be passed on to it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        // handleException returns false only for a null throwable, so any real exception takes the
        // else branch.
        if (!handleException(e) && defaultHandler != null) {
            defaultHandler?.uncaughtException(t, e)
        } else {
            //主动捕捉异常，不依赖默认系统的异常处理器了
            try {
                // Gives the toast thread time to appear before the app is torn down.
                Thread.sleep(2000)
            } catch (e1: InterruptedException) {
                e1.printStackTrace()
            }
            ActivityStackManager.getManager().exitApp(context)
        }
    }


    fun handleException(ex: Throwable?): Boolean {
        if (ex == null) {
            return false
        }
        //使用Toast来显示异常信息  开启子线程更新UI
        Thread(Runnable {
            Looper.prepare()
            Toast.makeText(context, "很抱歉,程序出现异常,即将退出.", Toast.LENGTH_SHORT).show()
            Looper.loop()
        }).start()
        ex.message?.let {
            context?.let { ctx ->
                LogFileUtil.saveJNLog2File(ctx, it) //保存日志
            }
        }
        return true
    }

}
