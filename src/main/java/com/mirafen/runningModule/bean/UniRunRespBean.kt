/*
 * Run-start payload built on UniCacheRespBean; realUserInfo returns the inherited userInfo
 * unchanged.
 */
package com.mirafen.runningModule.bean

/**
 * 小程序打开跑步页面的数据
 */
class UniRunRespBean : UniCacheRespBean() {
    var page: String? = null

    /**
     * free：自由跑，range：范围跑，其他：定点跑
     */
    var type: String? = null

    var data: UniRunRuleRespBean? = null

    val realUserInfo: UniUserInfoBean?
        get() = userInfo
}
