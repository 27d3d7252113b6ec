/*
 * Pairs a parcelable sign record with user info on top of UniBasicRespBean; both fields are
 * nullable.
 */
package com.mirafen.zz.bean

import com.mirafen.runningModule.bean.UniBasicRespBean
import com.mirafen.runningModule.bean.UniUserInfoBean

data class UniSignRespBean(
    var info: UniSignGpsRespBean? = null,
    var userInfo: UniUserInfoBean? = null
) : UniBasicRespBean()
