/*
 * Base activity for view-model screens that applies the inner display mode on creation and gives
 * subclasses one reusable progress dialog, created on the first show and kept for later shows and
 * dismissals.
 */
package com.mirafen.zz.activity

import android.os.Bundle

import com.mirafen.commonModule.base.BaseLiveDataActivity
import com.mirafen.commonModule.base.BaseViewModel
import com.mirafen.commonModule.dialog.ProgressDialogFragment
import com.mirafen.commonModule.ext.setInnerMode

open class BaseUniversityActivity<T:BaseViewModel> :BaseLiveDataActivity<T>() {

    private var loadingView: ProgressDialogFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setInnerMode()
    }

    protected fun showLoadingView(msg: String) {
        if (loadingView == null) {
            loadingView = ProgressDialogFragment()
        }
        loadingView?.showDialog(msg, this)
    }

    protected fun dismissLoadingView() {
        // Until the first show the field is null, so dismissing before then does nothing.
        loadingView?.dismiss(this)
    }
}
