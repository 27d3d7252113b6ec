/*
 * Extends the shared application provider and registers the common and uni-app initializers when
 * it is constructed. Its companion keeps the logged-in user's data for the whole process. The
 * token, refresh token and user id getters read that stored user and return an empty string when
 * there is no user or the field is null or empty, so callers never get null.
 */
package com.mirafen.zz

import com.mirafen.commonModule.application.ApplicationInitDelegate
import com.mirafen.commonModule.application.ApplicationProvider
import com.mirafen.commonModule.application.CommonApplication
import com.mirafen.runningModule.bean.UniUserInfoBean
import com.mirafen.uniappModule.UniApplication

open class UniversityApplication : ApplicationProvider(){
    companion object {

        // 只在新值非空或当前尚未保存时覆盖
        var userInfo: UniUserInfoBean? = null
            set(value) {
                // For example, after userInfo = A, setting null still leaves A, while setting B
                // stores B. Once a user has been stored, it cannot be cleared back to null.
                if (field == null) {
                    field = value
                } else if (value != null) {
                    field = value
                }
            }

        /**
         * 获取用户token
         */
        val token: String
            get() {
                val accessToken = userInfo?.accessToken
                return if (!accessToken.isNullOrEmpty()) {
                    accessToken
                } else ""
            }

        /**
         * 获取用户刷新token
         */
        val refreshToken: String
            get() {
                val refreshToken = userInfo?.refreshToken
                return if (!refreshToken.isNullOrEmpty()) {
                    refreshToken
                } else ""
            }

        /**
         * 获取用户id
         */
        val userID: String
            get() {
                val userID = userInfo?.id
                return if (!userID.isNullOrEmpty()) {
                    userID
                } else ""
            }
    }

    init {
        // This runs at construction, so it comes before onCreate. The common initializer is passed
        // before UniApplication.
        ApplicationInitDelegate.register(CommonApplication(),UniApplication())
    }
}
