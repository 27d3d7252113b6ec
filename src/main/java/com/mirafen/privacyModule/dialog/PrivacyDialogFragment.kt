/*
 * Shows a privacy consent dialog that the user cannot close by the back key or by touching outside
 * it, so the buttons are the only way out. Taps on agree and disagree go to one listener set
 * through setOnPrivacyClickListener. The two text links open the same ARouter route with different
 * flags. The view is inflated in onCreateView, and the click handlers are attached later in
 * onActivityCreated.
 */
package com.mirafen.privacyModule.dialog

import android.os.Bundle
import android.view.KeyEvent
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.mirafen.commonModule.base.BaseDialogFragment
import com.mirafen.privacyModule.R

class PrivacyDialogFragment : BaseDialogFragment() {

    private var onPrivacyClickListener: OnPrivacyClickListener? = null

    /**
     * The dialog uses the host activity and a custom style, and the !! throws if the fragment is
     * not attached yet.
     */
    override fun onCreateDialog(savedInstanceState: android.os.Bundle?): android.app.Dialog {
        return android.app.Dialog(activity!!, R.style.dialog_mark_countdown)
    }

    override fun onCreateView(
        inflater: android.view.LayoutInflater,
        container: android.view.ViewGroup?,
        savedInstanceState: android.os.Bundle?
    ): android.view.View {
        val mDialog = dialog

        mDialog?.apply {
            // The title feature has to be requested before the dialog gets its content view, which
            // is why it is done here, before the view is returned.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setOnCancelListener { dialog -> dialog.dismiss() }
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            // Swallow the back key so the dialog cannot be closed without a choice
            setOnKeyListener { _, keyCode: Int, _ -> keyCode == KeyEvent.KEYCODE_BACK }
        }
        return inflater.inflate(R.layout.dialog_privacy, container, false)

    }

    /**
     * Handlers are attached here because the view from onCreateView exists by this point, and each
     * !! throws if the layout lacks that id.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // 同意按钮
        view?.findViewById<Button>(R.id.btn_agree)!!.setOnClickListener {

            // This is a null-safe call, so a tap before a listener is set does nothing, and
            // closing the dialog is left to the listener.
            onPrivacyClickListener?.onClickAgree()

        }
        // 残忍拒绝
        view?.findViewById<Button>(R.id.btn_disagree)!!.setOnClickListener {

            onPrivacyClickListener?.onClickDisAgree()
        }
        // 用户协议
        view?.findViewById<TextView>(R.id.tv_user_privacy)!!.setOnClickListener {

            // Both links build the route "/privacy/privacy" and differ only in Privacy_Flag, which
            // is 0 here and 1 below.
            ARouter.getInstance().build("/privacy/privacy").withInt("Privacy_Flag", 0).navigation()
        }
        // 隐私协议
        view?.findViewById<TextView>(R.id.tv_privacy)!!.setOnClickListener {

            ARouter.getInstance().build("/privacy/privacy").withInt("Privacy_Flag", 1).navigation()
        }
    }

    /**
     * Only one listener is kept, and a later call replaces the earlier one.
     */
    fun setOnPrivacyClickListener(listener: OnPrivacyClickListener) {
        this.onPrivacyClickListener = listener
    }

    interface OnPrivacyClickListener {
        fun onClickAgree()

        fun onClickDisAgree()
    }


}
