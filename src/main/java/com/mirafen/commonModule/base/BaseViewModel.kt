/*
 * Base for ViewModels: error feeds the fragments' error dialogs, and loadState holds a LoadState
 * for observers.
 */
package com.mirafen.commonModule.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mirafen.commonModule.module.LoadState

open class BaseViewModel : ViewModel() {
    public val loadState = MutableLiveData<LoadState>()
    public val error = MutableLiveData<Throwable>()
}
