package com.mirafen.commonModule.base

/**
 * BaseFragment registers implementers with BaseActivity from view creation to view destruction.
 */
interface FragmentBackHelper {
    /**
     * 在activity中执行 back 时通知
     * @return 返回 true 表示自己处理返回操作
     */
    fun onBackPressed(): Boolean
}
