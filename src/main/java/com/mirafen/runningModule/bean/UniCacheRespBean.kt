/*
 * Holds cached user info, login type and base URL.
 */
package com.mirafen.runningModule.bean

open class UniCacheRespBean {
    var userInfo: UniUserInfoBean? = null

    //当前使用的什么登录
    var authType: String? = ""

    var baseUrl: String? = ""
}
