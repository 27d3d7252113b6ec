package com.mirafen.commonModule.net

/**
 * 服务端统一返回结构：code 为 0 表示成功
 */
data class ResponseJson<T>(val code: Int, val message: String?, val data: T?)
