/*
 * Runs block in a GlobalScope coroutine on the main dispatcher and hands any Throwable it throws,
 * cancellation included, to error instead of letting it propagate.
 */
package com.mirafen.commonModule.ext

import com.mirafen.commonModule.base.BaseViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 在主线程协程中执行请求，异常交给 error 处理
 */
fun BaseViewModel.launch(
    block: suspend CoroutineScope.() -> Unit,
    error: suspend (Throwable) -> Unit
): Job = GlobalScope.launch(Dispatchers.Main) {
    try {
        block()
    } catch (e: Throwable) {
        error(e)
    }
}
