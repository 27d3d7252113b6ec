/*
 * Holds app-wide stored values as properties delegated to SharedPref under fixed keys.
 */
package com.mirafen.zz.sp

import com.mirafen.commonModule.sp.SharedPref

object SpDelegate {

    //用户信息JSON
    var uniUserInfoJson by SharedPref("UniUserInfoJson", "")

    //是否同意隐私协议
    var agreePrivacy by SharedPref("agreePrivacy", false)

}
