/*
 * Adds IsContinueRunning and userInfo, both null by default, to the fields of UniBasicRespBean.
 */
package com.mirafen.zz.bean

import com.mirafen.runningModule.bean.UniBasicRespBean
import com.mirafen.runningModule.bean.UniUserInfoBean

data class UniContinueRunRespBean(
    var IsContinueRunning: Boolean? = null,
    var userInfo: UniUserInfoBean? = null,
) : UniBasicRespBean()
