/*
 * Supplies dialog fragments with ViewModels scoped to themselves, and optionally shows each
 * model's error LiveData through showErrorDialog. Every initViewModel and registerViewModel
 * overload funnels into the name-based registerViewModel, which fetches or creates the instance
 * under a string key and then attaches the error observer. initViewModel stores the result as the
 * fragment's own typed model, whereas registerViewModel only returns extra models to the caller.
 * Error observing defaults to on, but the default for isSingle differs between the two families.
 */
package com.mirafen.commonModule.base

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.mirafen.commonModule.util.LogUtil

open class BaseLiveDataDialogFragment<T : BaseViewModel> : BaseDialogFragment() {
    /**
     * Written only by initViewModel; a later call replaces it, while the earlier instance stays in
     * the fragment's store under its key.
     */
    private var mViewModel: T? = null

    private fun observeErrorLiveData(viewModel: BaseViewModel) {
        // The observer follows this fragment's lifecycle. A Throwable with no message shows its
        // class name.
        viewModel.error.observe(this, Observer<Throwable> { error ->
            if (error != null) {
                showErrorDialog(error.message ?: error.toString())
            }
        })
    }

    /**
     * Uses the shared key, unlike the one-argument registerViewModel, which defaults to isSingle
     * true.
     */
    fun initViewModel(modelClass: Class<T>) {
        mViewModel = registerViewModel(modelClass, false, true)
    }

    fun initViewModel(modelClass: Class<T>, isSingle: Boolean) {
        mViewModel = registerViewModel(modelClass, isSingle, true)
    }

    /**
     * The name is used as the store key as given, so two names yield two instances of the same
     * class.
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
        // The ViewModel class's canonical name is the default key, e.g. "com.a.FooViewModel" when
        // isSingle is false.
        var key: String? = modelClass.canonicalName.toString()
        if (key == null) {
            key = javaClass.canonicalName.toString()
        }

        // Prefixing this fragment's class name gives the class a key distinct from the shared one,
        // and the same again after recreation. Single and non-single requests therefore get
        // separate instances.
        if (isSingle) {
            key = "${javaClass.name}:$key"
        }
        return registerViewModel(modelClass, key, isRegisterError)
    }

    fun <Q : BaseViewModel> registerViewModel(
        modelClass: Class<Q>,
        viewModelName: String,
        isRegisterError: Boolean
    ): Q {
        // The store belongs to this fragment, so the same key returns the same instance across
        // configuration changes; a new key makes the default factory create one.
        val obj = ViewModelProviders.of(this).get(viewModelName, modelClass)

        LogUtil.v("------------------ registerViewModel ---------------------")
        LogUtil.v("-A--modelClass:" + modelClass + " viewModelName:" + viewModelName + " :isRegisterError:" + isRegisterError + " obj:" + obj.toString())
        LogUtil.v("------------------ registerViewModel(over) ----------------------")

        // Each call adds another observer to the same LiveData, so registering one key twice with
        // errors on runs showErrorDialog twice per error. A LiveData observer also receives the
        // current value once active, so an error set before registration still shows.
        if (isRegisterError) {
            observeErrorLiveData(obj)
        }
        return obj
    }

    /**
     * Defaults to isSingle true, the opposite of initViewModel(modelClass).
     */
    fun <Q : BaseViewModel> registerViewModel(modelClass: Class<Q>): Q {
        return registerViewModel(modelClass, true)
    }

    /**
     * Only delegates; instances in the fragment's store are cleared by the framework, not here.
     */
    override fun onDestroy() {
        super.onDestroy()
    }
}
