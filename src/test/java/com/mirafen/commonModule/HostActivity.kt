package com.mirafen.commonModule

import android.content.Intent
import android.os.Bundle
import com.mirafen.commonModule.base.BaseActivity

/** A plain screen of the app's base class, to host the common parts under test. */
class HostActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(com.mirafen.zz.R.style.AppTheme)
        super.onCreate(savedInstanceState)
    }

    val received = ArrayList<String>()

    fun listen(vararg actions: String) = registerMyReceiver(*actions)

    override fun onReceive(intent: Intent) {
        received.add(intent.action!!)
    }
}
