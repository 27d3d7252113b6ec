/*
 * Base activity that records itself in ActivityStackManager, lays a click-absorbing loading
 * overlay over its window, keeps at most one error dialog open and offers back presses to
 * registered fragment helpers before handling them itself. It also sets transition animations,
 * passes touches to keyboard hiding, and manages EventBus and a local broadcast receiver whose
 * broadcasts arrive in onReceive. The overlay exists only after setContentView with a layout id,
 * so the progress methods do nothing before that.
 */
package com.mirafen.commonModule.base

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.PersistableBundle
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import com.mirafen.commonModule.R
import com.mirafen.commonModule.app.ActivityStackManager
import com.mirafen.commonModule.application.CommonApplication
import com.mirafen.commonModule.broadcast.CustomBroadCastReceiver
import com.mirafen.commonModule.dialog.CommonAlertDialog
import com.mirafen.commonModule.module.LoadState
import com.mirafen.commonModule.util.KeyboardUtil

import org.greenrobot.eventbus.EventBus

open class BaseActivity : AppCompatActivity(),CustomBroadCastReceiver.MyBroadCastReceiver {
    private var mRootView: ViewGroup? = null
    private var broadCast: CustomBroadCastReceiver? = null
    private var filter: IntentFilter? = null
    private var mProgressView: View? = null
    private var mDialogError: Dialog? = null
    private val fragmentBackHelperList = mutableListOf<FragmentBackHelper>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flags are masked before the comparison, so a launch carrying the brought-to-front
        // flag finishes this new instance before the stack push.
        if (0 != intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) {
            finish()
            return
        }
        ActivityStackManager.getManager().push(this)
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        // The overlay goes into the decor view, above the content, so it covers the whole window;
        // only this setContentView overload adds it.
        mRootView = window.decorView as ViewGroup
        initProgressLayout()
    }

    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
        overridePendingTransition(R.anim.anim_alpha_fade_in, R.anim.anim_alpha_fade_out)
    }

    override fun onDestroy() {
        // isRegistered is checked inside, so this does nothing when registeredEventBus was never
        // called.
        unRegisteredEventBus()
        super.onDestroy()
        ActivityStackManager.getManager().remove(this)
    }

    companion object {
        init {
            // Runs once when the class is first loaded, letting AppCompat load vector drawables
            // from resources.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }

    protected fun registeredEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    protected fun changeLoadState(loadState: LoadState) {
        if (mProgressView != null) {
            // Only LoadState.Loading shows the overlay; every other state hides it.
            mProgressView!!.visibility = if (loadState is LoadState.Loading) View.VISIBLE else View.GONE
        }
    }

    private fun unRegisteredEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    private fun initProgressLayout() {
        if (mProgressView == null) {
            // The decor is passed as the parent without attaching, then the view is added once;
            // the null check stops a second setContentView from adding another overlay.
            val view = layoutInflater.inflate(R.layout.loading_layout, mRootView, false)
            mProgressView = view
            // The empty listener consumes taps so views under the visible overlay cannot be
            // clicked.
            mProgressView!!.setOnClickListener { }
            setProgressVisible(false)
            mRootView!!.addView(mProgressView)
        }
    }

    fun setProgressVisible(show: Boolean) {
        if (mProgressView != null) {
            mProgressView!!.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    fun showErrorDialog(error: String) {
        setProgressVisible(false)
        // An empty message only hides the progress; otherwise any earlier error dialog is
        // dismissed first.
        if (!TextUtils.isEmpty(error)) {
            if (mDialogError != null) {
                mDialogError!!.dismiss()
                mDialogError = null
            }
            val builder = CommonAlertDialog.Builder(this)
            builder.setMessage(error)
            builder.setPositiveButton(R.string.common_alter_dialog_btn_confirm) { dialog, _ -> dialog.dismiss() }
            mDialogError = builder.show()
        }
    }

    fun setFragmentBackHelper(fragmentBackHelper: FragmentBackHelper) {
        // No duplicate check: the same helper added twice is asked twice and needs two removals.
        fragmentBackHelperList.add(fragmentBackHelper)
    }

    fun removeFragmentBackHelper(fragmentBackHelper: FragmentBackHelper) {
        if (fragmentBackHelperList.contains(fragmentBackHelper)) {
            fragmentBackHelperList.remove(fragmentBackHelper)
        }
    }

    override fun onBackPressed() {
        // Newest helper first; the first returning true consumes the press, and only if none does
        // the activity go back with the slide-out.
        for (i in fragmentBackHelperList.indices.reversed()) {
            if (fragmentBackHelperList[i].onBackPressed()) {
                return
            }
        }
        super.onBackPressed()
        overridePendingTransition(R.anim.left_in, R.anim.right_out)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // On each ACTION_DOWN the event and current focus, possibly null, go to KeyboardUtil; the
        // event is then dispatched normally.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            KeyboardUtil.hideKeyboard(ev, v, this)
        }
        return super.dispatchTouchEvent(ev)
    }

    fun dismissKeyboard() {
        try {
            // With nothing focused this throws and the empty catch makes the call a no-op.
            val focused = currentFocus!!
            focused.clearFocus()
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(focused.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        } catch (e: Exception) {
        }

    }

    /**
     * Actions accumulate in one shared filter across calls, and the receiver is created once and
     * reused; an earlier registration is replaced, so each broadcast arrives once.
     */
    protected open fun registerMyReceiver(vararg actions: String) {
        if (broadCast == null) {
            broadCast = CustomBroadCastReceiver(this)
        }
        if (filter == null) {
            filter = IntentFilter()
        }
        for (s in actions) {
            filter!!.addAction(s)
        }
        // Needs CommonApplication.onCreate to have run; removing and re-adding the one receiver
        // makes the grown filter take effect.
        CommonApplication.localBroadcastManager.unregisterReceiver(broadCast!!)
        CommonApplication.localBroadcastManager.registerReceiver(broadCast!!, filter!!)
    }

    protected open fun unregisterMyReceiver() {
        if (broadCast != null) {
            CommonApplication.localBroadcastManager.unregisterReceiver(broadCast!!)
        }
        if (filter != null) {
            // The next registerMyReceiver then starts from only its own actions, while the
            // receiver object is kept for reuse.
            filter = null
        }
    }

    /**
     * Empty by default; subclasses override it to handle their registered actions.
     */
    override fun onReceive(intent: Intent) {

    }
}
