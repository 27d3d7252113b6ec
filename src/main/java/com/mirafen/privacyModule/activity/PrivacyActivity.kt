/*
 * Shows one of two fixed title and body texts chosen by an int extra, with a back control that
 * finishes the screen.
 */
package com.mirafen.privacyModule.activity

import android.os.Bundle
import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.mirafen.commonModule.base.BaseActivity
import com.mirafen.commonModule.router.ARoutePath
import com.mirafen.privacyModule.R

/**
 * 隐私政策页面：Privacy_Flag 0 显示用户协议，1 显示隐私政策
 */
@Route(path = ARoutePath.ROUTE_PRIVACY)
class PrivacyActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy)
        // A missing extra reads as 0, so the user agreement shows; any non-zero value, not only 1,
        // shows the privacy policy.
        val isUserAgreement = intent.getIntExtra("Privacy_Flag", 0) == 0
        findViewById<TextView>(R.id.tv_privacy_title).setText(
            if (isUserAgreement) R.string.privacy_user_agreement_title else R.string.privacy_policy_title
        )
        findViewById<TextView>(R.id.tv_privacy_content).setText(
            if (isUserAgreement) R.string.privacy_user_agreement_content else R.string.privacy_policy_content
        )
        findViewById<TextView>(R.id.tv_privacy_back).setOnClickListener { finish() }
    }
}
