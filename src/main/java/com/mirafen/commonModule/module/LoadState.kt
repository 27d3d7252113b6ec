/*
 * Models a request's phase; only Loading carries data, an optional message.
 */
package com.mirafen.commonModule.module

/**
 * 请求加载状态
 */
sealed class LoadState {
    class Loading(val msg: String = "") : LoadState()
    class Success : LoadState()
    class Fail : LoadState()
}
