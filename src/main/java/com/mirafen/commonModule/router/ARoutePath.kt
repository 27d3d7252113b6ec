/*
 * Holds route path strings, building each from a private group prefix.
 */
package com.mirafen.commonModule.router

object ARoutePath {

    /**
     * 隐私政策页面
     */
    private const val PRIVACY = "/privacy"
    const val ROUTE_PRIVACY = "${PRIVACY}/privacy"

}
