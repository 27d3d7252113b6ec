/*
 * Base dialog fragment that relies on its host BaseActivity for the progress overlay, keyboard
 * hiding, finishing and back handling, registering itself as a back helper when it implements
 * FragmentBackHelper. It adds slide transitions on startActivity, a short tap debounce, its own
 * single error dialog and a show path that tolerates saved state.
 */
package com.mirafen.commonModule.base

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.mirafen.commonModule.R
import com.mirafen.commonModule.dialog.CommonAlertDialog

open class BaseDialogFragment : DialogFragment() {
    private var mBaseActivity: BaseActivity? = null
    private var mErrorDialog: AlertDialog? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be a BaseActivity or this cast throws; the helper stays registered from
        // attach until the view is destroyed.
        mBaseActivity = activity as BaseActivity?
        if (this is FragmentBackHelper && mBaseActivity != null) {
            mBaseActivity!!.setFragmentBackHelper(this)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (this is FragmentBackHelper && mBaseActivity != null) {
            mBaseActivity!!.removeFragmentBackHelper(this)
        }
    }

    fun setProgressVisible(isVisible: Boolean) {
        // Reads the current activity, not the cached one, so it does nothing once detached.
        val baseActivity = activity as BaseActivity?
        baseActivity?.setProgressVisible(isVisible)
    }

    fun setViewDisableDelay(view: View) {
        view.isEnabled = false
        // A tap disables the view and it is re-enabled 600 ms later, so repeat taps in between are
        // dropped.
        view.postDelayed({ view.isEnabled = true }, 600)
    }

    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
        activity!!.overridePendingTransition(R.anim.right_in, R.anim.left_out)
    }

    fun startActivity(intent: Intent, isBack: Boolean) {
        // Calls super directly so only the transition chosen here applies; isBack uses the slide
        // BaseActivity plays on back.
        super.startActivity(intent)
        if (isBack) {
            activity!!.overridePendingTransition(R.anim.left_in, R.anim.right_out)
        } else {
            activity!!.overridePendingTransition(R.anim.right_in, R.anim.left_out)
        }
    }

    protected fun finish() {
        if (mBaseActivity != null) {
            mBaseActivity!!.finish()
        }
    }

    fun dismissKeyboard() {
        if (mBaseActivity != null) {
            mBaseActivity!!.dismissKeyboard()
        }
    }

    fun dismissKeyboard(view: View) {
        // Needs mBaseActivity from onAttach; before that the cast of null throws.
        val imm = mBaseActivity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    fun showErrorDialog(error: String) {
        setProgressVisible(false)
        if (!TextUtils.isEmpty(error)) {
            if (mErrorDialog != null) {
                mErrorDialog!!.dismiss()
                mErrorDialog = null
            }
            val builder = CommonAlertDialog.Builder(activity!!)
            builder.setMessage(error)
            builder.setPositiveButton(R.string.common_alter_dialog_btn_confirm) { dialog, _ -> dialog.dismiss() }
            mErrorDialog = builder.show()
        }
    }

    fun showAllowingStateLoss(manager: FragmentManager, tag: String) {
        if (manager.isDestroyed) return
        val ft = manager.beginTransaction()
        ft.add(this, tag)
        // Unlike commit, this does not throw after the manager has saved state, though the add can
        // be lost on restore.
        ft.commitAllowingStateLoss()
    }

}
