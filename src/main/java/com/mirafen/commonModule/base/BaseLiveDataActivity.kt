/*
 * Gives subclasses a ViewModel of type T and shows each posted error message in a dialog;
 * initViewModel must run before mViewModel is read.
 */
package com.mirafen.commonModule.base

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

open class BaseLiveDataActivity<T : BaseViewModel> : BaseActivity() {
    lateinit var mViewModel: T

    fun initViewModel(modelClass: Class<T>, isSingle: Boolean) {
        var key = modelClass.canonicalName.toString()
        if (isSingle) {
            // With isSingle the key becomes this activity's class name, a colon, then the
            // ViewModel's name.
            key = "${javaClass.name}:$key"
        }
        mViewModel = ViewModelProviders.of(this).get(key, modelClass)
        mViewModel.error.observe(this, Observer<Throwable> { error ->
            if (error?.message != null) {
                showErrorDialog(error.message!!)
            }
        })
    }
}
