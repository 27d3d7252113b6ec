package com.mirafen.commonModule.ext

/**
 * 全局长按时间间隔计数回调
 */
interface IOnLongClickTimeListener {

    /**
     * 执行进度回调
     */
    fun onProgress(progress: Int)

    /**
     * 点击事件完成的回调
     */
    fun onFinish()

    /**
     * 点击事件的中断回调
     */
    fun onCancel()
}
