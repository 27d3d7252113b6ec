/*
 * Shows a progress dialog with a message that the user cannot cancel. It is tagged with the class
 * name so it can later be found and dismissed. The message travels in the fragment arguments and
 * is set on the text view once the activity is created. showDialog and dismiss act on a new or
 * found fragment, not on the receiver, and both use the allowing-state-loss calls.
 */
package com.mirafen.commonModule.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import com.mirafen.commonModule.R
import com.mirafen.commonModule.base.BaseActivity
import com.mirafen.commonModule.base.BaseDialogFragment

class ProgressDialogFragment : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(activity!!, theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialog?.apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setOnCancelListener {
                it.dismiss()
            }
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Consumes back-key presses so the user cannot close the dialog; all other keys pass
            // through.
            setOnKeyListener { dialog, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return@setOnKeyListener true
                }
                return@setOnKeyListener false
            }
        }
        return inflater.inflate(R.layout.common_dialog_progress, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        arguments?.run {
            // Runs only when arguments are set, as showDialog does; a missing msg key gives null
            // text.
            requireView().findViewById<TextView>(R.id.tv_msg).text = getString("msg")
        }
    }

    fun showDialog(msg: String, activity: BaseActivity) {
        val pdf = ProgressDialogFragment()
        val bundle = Bundle()
        bundle.putString("msg", msg)
        pdf.arguments = bundle
        pdf.showAllowingStateLoss(
            activity.supportFragmentManager,
            ProgressDialogFragment::class.java.name
        )
    }

    fun dismiss(activity: BaseActivity) {
        val fragment =
            activity.supportFragmentManager.findFragmentByTag(ProgressDialogFragment::class.java.name)
        if (fragment != null && fragment is ProgressDialogFragment) {
            fragment.dismissAllowingStateLoss()
        }
    }
}
