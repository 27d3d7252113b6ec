/*
 * Gives ordinary fragments ViewModels scoped to themselves, with each model's error LiveData
 * optionally shown through BaseFragment.showErrorDialog. The overloads all end in the name-based
 * registerViewModel, which fetches or creates the instance by string key and may attach an error
 * observer. initViewModel keeps the result as the fragment's typed model; registerViewModel
 * returns additional models without storing them. Keys come either from the class name, optionally
 * prefixed by the fragment class, or from an explicit name.
 */
package com.mirafen.commonModule.base

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.mirafen.commonModule.util.LogUtil

open class BaseLiveDataFragment<T : BaseViewModel> : BaseFragment() {
    /**
     * Set only through initViewModel; repeated calls overwrite it, leaving earlier instances in
     * the store.
     */
    private var mViewModel: T? = null

    private fun observeErrorLiveData(viewModel: BaseViewModel) {
        // The observer is tied to this fragment's lifecycle. A Throwable with no message shows
        // its class name.
        viewModel.error.observe(this, Observer<Throwable> { error ->
            if (error != null) {
                // BaseFragment.showErrorDialog ignores an empty text, needs a BaseActivity host,
                // and replaces any error dialog already shown.
                showErrorDialog(error.message ?: error.toString())
            }
        })
    }

    /**
     * Shared key by default, whereas registerViewModel(modelClass) picks the fragment-specific
     * key.
     */
    fun initViewModel(modelClass: Class<T>) {
        mViewModel = registerViewModel(modelClass, false, true)
    }

    fun initViewModel(modelClass: Class<T>, isSingle: Boolean) {
        mViewModel = registerViewModel(modelClass, isSingle, true)
    }

    /**
     * An explicit name bypasses key derivation, letting one class have several instances here.
     */
    fun initViewModel(modelClass: Class<T>, viewModelName: String) {
        mViewModel = registerViewModel(modelClass, viewModelName, true)
    }

    fun initViewModel(modelClass: Class<T>, viewModelName: String, isRegisterError: Boolean) {
        mViewModel = registerViewModel(modelClass, viewModelName, isRegisterError)
    }

    fun initViewModel(modelClass: Class<T>, isSingle: Boolean, isRegisterError: Boolean) {
        mViewModel = registerViewModel(modelClass, isSingle, isRegisterError)
    }

    fun <Q : BaseViewModel> registerViewModel(
        modelClass: Class<Q>,
        isSingle: Boolean
    ): Q {
        return registerViewModel(modelClass, isSingle, true)
    }

    fun <Q : BaseViewModel> registerViewModel(
        modelClass: Class<Q>,
        isSingle: Boolean,
        isRegisterError: Boolean
    ): Q {
        // Default key is the ViewModel's canonical class name, e.g. "com.a.FooViewModel".
        var key: String? = modelClass.canonicalName.toString()
        if (key == null) {
            key = javaClass.canonicalName.toString()
        }

        if (isSingle) {
            // The key becomes "<fragment class>:<class name>", which keeps it apart from the
            // shared key for the same class and stays the same when the fragment is recreated.
            key = "${javaClass.name}:$key"
        }
        return registerViewModel(modelClass, key, isRegisterError)
    }

    fun <Q : BaseViewModel> registerViewModel(
        modelClass: Class<Q>,
        viewModelName: String,
        isRegisterError: Boolean
    ): Q {
        // Scoped to this fragment's ViewModel store: a known key returns the existing instance, a
        // new one is created by the default factory.
        val obj = ViewModelProviders.of(this).get(viewModelName, modelClass)
        LogUtil.v("------------------ registerViewModel ---------------------")
        LogUtil.v("-A--modelClass:" + modelClass + " viewModelName:" + viewModelName + " :isRegisterError:" + isRegisterError + " obj:" + obj.toString())
        LogUtil.v("------------------ registerViewModel(over) ----------------------")

        // Repeated calls with errors on stack observers on the same LiveData, each triggering
        // showErrorDialog; an error posted earlier is still delivered once the observer is active.
        if (isRegisterError) {
            observeErrorLiveData(obj)
        }
        return obj
    }

    /**
     * isSingle defaults to true here.
     */
    fun <Q : BaseViewModel> registerViewModel(modelClass: Class<Q>): Q {
        return registerViewModel(modelClass, true)
    }

    /**
     * Only delegates; ViewModel cleanup is left to the framework.
     */
    override fun onDestroy() {
        super.onDestroy()
    }
}
