package com.mirafen.runningModule.cont

/**
 * 常量
 *
 */
object Cont {
    /** 关闭所有服务广播Action  */
    const val CLOSE_BROADCAST_INTENT_ACTION_NAME: String = "com.legym.runningModule.HelperSererClose"

    /** LocationService绑定时所需传递Action值  */
    const val ACTION_LOCATION_SERVICE: String = "com.leygm.runningModule.LocationService"

    /** LocationHelperService绑定所需传递Action值  */
    const val ACTION_LOCATION_HELPER_SERVICE: String = "com.leygm.runningModule.LocationHelperService"
}
