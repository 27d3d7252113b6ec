/*
 * Adapts a platform BroadcastReceiver to a one-method callback, forwarding each received intent
 * and dropping the Context.
 */
package com.mirafen.commonModule.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class CustomBroadCastReceiver(var myBroadCastReceiver:MyBroadCastReceiver) : BroadcastReceiver(){
    override fun onReceive(context: Context, intent: Intent) {
        myBroadCastReceiver.onReceive(intent)
    }

    //自定义广播回调接口
    interface MyBroadCastReceiver{
        fun onReceive(intent: Intent)
    }
}
