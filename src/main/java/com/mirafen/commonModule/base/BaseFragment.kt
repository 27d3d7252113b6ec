/*
 * Holds the host activity when it is a BaseActivity and sends progress display, finishing and
 * error dialogs through it. Subclasses opt in to EventBus with registeredEventBus, and
 * onDestroyView undoes that on its own. Fragments that also implement FragmentBackHelper are
 * paired with the activity's back handling. startActivity always plays a slide transition pair.
 * showErrorDialog keeps at most one error dialog from this fragment on screen.
 */
package com.mirafen.commonModule.base

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.fragment.app.Fragment
import com.mirafen.commonModule.R
import com.mirafen.commonModule.dialog.CommonAlertDialog
import org.greenrobot.eventbus.EventBus

open class BaseFragment : Fragment() {
    /**
     * Set only in onAttach, and only when the host is a BaseActivity; otherwise it stays null,
     * finish does nothing and showErrorDialog cannot build its dialog.
     */
    private var mBaseActivity: BaseActivity? = null
    /**
     * The error dialog currently shown, kept so a new error can dismiss it first.
     */
    private var mDialogError: Dialog? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is BaseActivity) {
            mBaseActivity = context
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only fragments implementing FragmentBackHelper are handed to the host activity. The
        // helper is removed again in onDestroyView, so it is registered while the view exists,
        // again each time a back-stack pop recreates it.
        if (this is FragmentBackHelper) {
            this.baseActivity?.setFragmentBackHelper(this)
        }
    }

    override fun onDestroyView() {
        // Runs before the view is torn down, so no further events reach this subscriber once the
        // view is gone; the isRegistered check makes it harmless when the subclass never
        // registered.
        unRegisteredEventBus()
        super.onDestroyView()
        if (this is FragmentBackHelper) {
            this.baseActivity?.removeFragmentBackHelper(this)
        }
    }

    protected fun registeredEventBus() {
        // EventBus rejects a second registration of the same subscriber, so the check lets
        // subclasses call this again, e.g. each time a view is recreated.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    protected fun unRegisteredEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Requires the host to be a BaseActivity; with no host attached the safe cast yields null and
     * nothing happens.
     */
    fun setProgressVisible(isVisible: Boolean) {
        (activity as BaseActivity?)?.setProgressVisible(isVisible)
    }

    /**
     * Every plain startActivity from a fragment gets the right_in/left_out pair; it requires an
     * attached activity.
     */
    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
        activity!!.overridePendingTransition(R.anim.right_in, R.anim.left_out)
    }

    /**
     * isBack selects the reverse pair left_in/right_out; false gives the same result as the
     * one-argument override.
     */
    fun startActivity(intent: Intent, isBack: Boolean) {
        super.startActivity(intent)
        if (isBack) {
            activity!!.overridePendingTransition(R.anim.left_in, R.anim.right_out)
        } else {
            activity!!.overridePendingTransition(R.anim.right_in, R.anim.left_out)
        }
    }

    val baseActivity: BaseActivity?
        get() = mBaseActivity

    /**
     * Ends the whole host activity, not just this fragment.
     */
    protected fun finish() {
        if (mBaseActivity != null) {
            mBaseActivity!!.finish()
        }
    }

    /**
     * Progress is hidden before the empty check, so even an empty message, which shows no dialog,
     * still stops the indicator.
     */
    fun showErrorDialog(error: String) {
        setProgressVisible(false)
        if (TextUtils.isEmpty(error)) {
            return
        }
        if (mDialogError != null) {
            mDialogError!!.dismiss()
            mDialogError = null
        }
        // Needs an attached BaseActivity host.
        val builder = CommonAlertDialog.Builder(baseActivity!!)
        builder.setMessage(error)
        builder.setPositiveButton(R.string.common_alter_dialog_btn_confirm) { di, which ->
            di.dismiss()
        }
        mDialogError = builder.show()
    }
}
