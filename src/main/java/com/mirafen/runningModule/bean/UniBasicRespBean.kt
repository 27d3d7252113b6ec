/*
 * Mutable holder whose three fields stay null until filled.
 */
package com.mirafen.runningModule.bean

/**
 * 小程序事件的基础数据：要打开的页面与网络配置
 */
open class UniBasicRespBean {
    var page: String? = null
    var baseUrl: String? = null
    var authType: String? = null
}
