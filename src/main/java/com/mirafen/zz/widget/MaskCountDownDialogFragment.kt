/*
 * Full-screen dialog fragment that covers the run screen with a one-second countdown ending in GO,
 * then notifies a listener and removes itself. The dialog is sized to the display in onCreateView,
 * and its root layout is stretched to the same size in onActivityCreated. The back key and outside
 * touches are blocked so the countdown cannot be skipped. The timer starts on every resume and is
 * cancelled when the view is destroyed. Callers construct it with the host activity, optionally
 * set the callback, then call showDialog.
 */
package com.mirafen.zz.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.mirafen.commonModule.base.BaseActivity
import com.mirafen.commonModule.base.BaseDialogFragment
import com.mirafen.commonModule.util.LogUtil
import com.mirafen.zz.R

/**
 * <p>   Description:   给跑步界面遮罩倒计时 </p>
 * <p>   PackageName:   com.mirafen.zz.widget  </p>
 * <p>   ProjectName:   zz  </p>
 */
class MaskCountDownDialogFragment(var baseActivity: BaseActivity) : BaseDialogFragment() {
    companion object {
        private const val TAG = "MaskCountDownDialogFragment"

        /**
         * Four seconds with one-second ticks gives the numbers 3, 2, 1 and then GO.
         */
        private const val BOOT_TIME: Long = 4 * 1000
    }

    private var screenWidth: Int = 0
    private var screenHeight: Int = 0

    private var countDownTimer: CountDownTimer? = null
    private var onCallBack: IOnDialogCallBack? = null

    override fun onCreateDialog(savedInstanceStates: Bundle?): Dialog {
        return Dialog(baseActivity, R.style.dialog_mark_countdown)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The dialog from onCreateDialog already exists here, so its window is set up before the
        // content view is attached.
        var windowManager = context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        var display = windowManager.defaultDisplay
        screenWidth = display.width
        screenHeight = display.height

        dialog?.let {
            it.requestWindowFeature(Window.FEATURE_NO_TITLE)
            it.setOnCancelListener { dlg -> dlg.dismiss() }
            // Together with the key listener that consumes BACK, this keeps the user from closing
            // the overlay before the countdown ends.
            it.setCancelable(false)
            it.setCanceledOnTouchOutside(false)
            val window = it.window
            window?.setLayout(screenWidth, screenHeight)
            //拦截返回键
            it.setOnKeyListener { _, keyCode, _ ->
                keyCode == KeyEvent.KEYCODE_BACK
            }
        }

        return inflater.inflate(R.layout.dialog_mask_countdown, container, false)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Forces the root layout to the display size that was captured in onCreateView.
        val layoutParams = FrameLayout.LayoutParams(screenWidth, screenHeight)
        view!!.findViewById<RelativeLayout>(R.id.rl_mask_countdown).layoutParams = layoutParams
    }


    override fun onResume() {
        super.onResume()
        LogUtil.d(TAG, "onResume()")
        startCountTimeDown()
    }

    override fun onDestroyView() {
        // The countdown writes into the view, so it ends with it.
        countDownTimer?.cancel()
        super.onDestroyView()
    }

    private fun startCountTimeDown() {
        LogUtil.d(TAG, "startCountTimeDown")
        // Each resume cancels any running timer and starts a fresh four-second count, so coming
        // back to the screen restarts from the beginning.
        countDownTimer?.cancel()
        countDownTimer = object : CountDownTimer(BOOT_TIME, 1000) {

            override fun onFinish() {
                // The callback runs before the dismiss; if no callback was set, finishing only
                // closes the overlay.
                onCallBack?.onFinish()
                dismissAllowingStateLoss()
            }

            override fun onTick(millisUntilFinished: Long) {
                // Ticks arrive slightly before each whole second, so integer division turns 3990
                // into 3 and 990 into 0, and 0 is shown as GO.
                val curTime = (millisUntilFinished / 1000).toInt()
                if (curTime <= 0) {
                    view!!.findViewById<TextView>(R.id.tv_mask_countdown).text = "GO"
                } else {
                    view!!.findViewById<TextView>(R.id.tv_mask_countdown).text = curTime.toString()
                }
            }

        }
        countDownTimer?.start()
    }

    /**
    show dialog
     */
    fun showDialog() {
        // The class name is used as the fragment tag.
        showAllowingStateLoss(baseActivity.supportFragmentManager, MaskCountDownDialogFragment::class.java.name)
    }

    fun setOnDialogCallBack(callBack: IOnDialogCallBack) {
        onCallBack = callBack
    }

    interface IOnDialogCallBack {
        fun onFinish()
    }

}
