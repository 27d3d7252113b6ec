/*
 * Callback contract for reporting network connection status, connection type and signal strength
 * as integers.
 */
package com.mirafen.commonModule.common

interface  INetStateListener {
    fun onNetWorkStatusType(status: Int, type: Int)//获取网络状态类型和连接状态
    fun onNetWorkSignalLevel(type: Int, level: Int)//获取网络强度
}
