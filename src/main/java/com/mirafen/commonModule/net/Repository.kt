/*
 * Turns a ResponseJson into its data or an ApiException; a code of 0 with null data still counts
 * as failure and throws with code 0.
 */
package com.mirafen.commonModule.net

open class Repository {

    /**
     * 成功返回 data，否则抛出服务端的错误信息
     */
    fun <T> preprocessData(response: ResponseJson<T>): T {
        if (response.code == 0 && response.data != null) {
            return response.data
        }
        throw ApiException(response.code, response.message ?: "请求失败")
    }

    class ApiException(val code: Int, message: String) : Exception(message)
}
