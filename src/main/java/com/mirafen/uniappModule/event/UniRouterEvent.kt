/*
 * Gathers the constant strings for the uni-app bridge: event names, such as going to a native
 * page, quitting, asking whether to continue a run or refreshing the token, and the page
 * identifiers for the sports, GPS sign-in and activity sign-in screens.
 */
package com.mirafen.uniappModule.event

object UniRouterEvent {
    /**
     * uni-app跳转原生页面
     */
    const val EVENT_UNI_GOTO_RUN = "navigatorNativePage"
    //uni-app跳转运动页面
    const val PAGE_SPORTS = "sports"
    //uni-app跳转GPS签到页面
    const val PAGE_GPS_TEACHER = "gpsSignIn"
    //uni-app跳转参与活动页面
    const val PAGE_GPS_ACTIVITY = "gpsActivitySignIn"
    //跳转GPS页面，检测是否需要刷新缓存
    const val EVENT_CHECK_RUNNING_CACHE = "checkRunningCache"

    const val EVENT_QUIT_APP = "quitApp"

    //是否继续跳跑
    const val EVENT_IS_CONTINUE_RUNNING = "IsContinueRunning"

    //显示是否继续跑弹窗
    const val EVENT_SHOW_IS_CONTINUE_RUN_MODEL = "showIsContinueRunModel"

    //刷新token
    const val EVENT_REFRESH_TOKEN= "refreshToken"

}
