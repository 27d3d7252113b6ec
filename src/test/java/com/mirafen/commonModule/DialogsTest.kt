/*
 * Robolectric tests for the shared dialog and fragment bases. They cover the builder-style
 * CommonDialog and coloured alert builder, error and progress dialogs, live-data fragments that
 * show their view model's errors, view models kept across recreation, back-press routing and local
 * broadcast receivers. Each test drives the public calls, then reads the resulting views, dialogs
 * or fragment-manager state.
 */
package com.mirafen.commonModule

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import com.mirafen.commonModule.application.CommonApplication
import com.mirafen.commonModule.base.BaseFragment
import com.mirafen.commonModule.base.BaseLiveDataDialogFragment
import com.mirafen.commonModule.base.BaseLiveDataFragment
import com.mirafen.commonModule.base.BaseViewModel
import com.mirafen.commonModule.base.FragmentBackHelper
import com.mirafen.commonModule.dialog.CommonAlertDialog
import com.mirafen.commonModule.dialog.CommonDialog
import com.mirafen.commonModule.dialog.ProgressDialogFragment
import com.mirafen.zz.TestSupport.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    /**
     * JUnit builds this once per test instance, so each test starts from a fresh activity.
     */
    private val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()

    @Test
    fun commonDialogShowsItsTextsAndCallsItsButtons() {
        var clicked = ""
        val dialog = CommonDialog(activity).title("提示").contentMessage("内容")
            .leftButton("取消", object : CommonDialog.OnLeftClickListener {
                override fun onClick(dialog: Dialog) { clicked = "left"; dialog.dismiss() }
            })
            .rightButton("确定", object : CommonDialog.OnRightClickListener {
                override fun onClick(dialog: Dialog) { clicked = "right" }
            })
            .leftButtonVisibility(android.view.View.GONE)
        dialog.show()
        assertEquals("提示", dialog.findViewById<TextView>(R.id.tv_title_dialog_common).text.toString())
        assertEquals("内容", dialog.findViewById<TextView>(R.id.tv_content_dialog_common).text.toString())
        assertEquals(android.view.View.GONE, dialog.findViewById<TextView>(R.id.tv_left_dialog_common).visibility)
        // The right listener does not dismiss, so the dialog stays open until the left one
        // dismisses it.
        dialog.findViewById<TextView>(R.id.tv_right_dialog_common).performClick()
        assertEquals("right", clicked)
        dialog.findViewById<TextView>(R.id.tv_left_dialog_common).performClick()
        assertEquals("left", clicked)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun alertBuilderColoursItsButtonsAndErrorDialogsReplaceEachOther() {
        val dialog = CommonAlertDialog.Builder(activity).setMessage("m").setPositiveButton("好", null)
            .setNegativeButton("不", null).show()
        assertEquals(Color.parseColor("#007dd2"), dialog.getButton(AlertDialog.BUTTON_POSITIVE).currentTextColor)
        assertEquals(Color.parseColor("#999999"), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).currentTextColor)

        // Each new error dialog is expected to close the one before it, so error dialogs never
        // stack.
        activity.showErrorDialog("第一个错误")
        val first = ShadowDialog.getLatestDialog()
        activity.showErrorDialog("第二个错误")
        assertFalse(first.isShowing)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // Whatever an empty message does, it must not leave the screen without an error dialog.
        activity.showErrorDialog("")
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun progressDialogShowsItsMessageUntilDismissed() {
        // The fragment is looked up by its class name as tag, so a fresh instance can dismiss it.
        // The dismiss below uses a new object, not the one shown.
        ProgressDialogFragment().showDialog("正在上传...", activity)
        idle()
        val shown = activity.supportFragmentManager.findFragmentByTag(ProgressDialogFragment::class.java.name) as ProgressDialogFragment
        assertEquals("正在上传...", shown.requireView().findViewById<TextView>(R.id.tv_msg).text.toString())
        ProgressDialogFragment().dismiss(activity)
        idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag(ProgressDialogFragment::class.java.name))
    }

    /**
     * These are nested, not inner, classes with no-argument constructors. They give the generic
     * bases concrete types that the fragment manager can recreate.
     */
    class ScreenFragment : BaseLiveDataFragment<BaseViewModel>()
    class PopupFragment : BaseLiveDataDialogFragment<BaseViewModel>()

    @Test
    fun liveDataFragmentsShowTheirViewModelsErrors() {
        val screen = ScreenFragment()
        val popup = PopupFragment()
        activity.supportFragmentManager.beginTransaction().add(screen, "screen").commitNow()
        popup.showAllowingStateLoss(activity.supportFragmentManager, "popup")
        idle()
        for ((fragment, init) in listOf<Pair<androidx.fragment.app.Fragment, () -> Unit>>(
            screen to { screen.initViewModel(BaseViewModel::class.java) },
            popup to { popup.initViewModel(BaseViewModel::class.java) })) {
            init()
            // Fetches the model that initViewModel is expected to have stored under the class's
            // canonical name. Setting its error then shows an alert with that message.
            ViewModelProviders.of(fragment).get(BaseViewModel::class.java.canonicalName!!, BaseViewModel::class.java)
                .error.value = RuntimeException("网络错误 ${fragment.tag}")
            idle()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(dialog.isShowing)
            assertEquals("网络错误 ${fragment.tag}", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            ViewModelProviders.of(fragment).get(BaseViewModel::class.java.canonicalName!!, BaseViewModel::class.java)
                .error.value = NullPointerException()
            idle()
            // An exception without a message is expected to show its class name.
            assertEquals("java.lang.NullPointerException",
                (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())
        }
    }

    @Test
    fun singleViewModelsAreKeptWhenTheScreenIsRecreated() {
        val controller = Robolectric.buildActivity(HostActivity::class.java).setup()
        controller.get().supportFragmentManager.beginTransaction().add(ScreenFragment(), "screen").commitNow()
        PopupFragment().showAllowingStateLoss(controller.get().supportFragmentManager, "popup")
        idle()
        // Both fragments are looked up again by tag on each call, so the calls after recreate
        // reach the recreated fragments.
        fun models() = controller.get().supportFragmentManager.let { manager ->
            listOf((manager.findFragmentByTag("screen") as ScreenFragment).registerViewModel(BaseViewModel::class.java, true),
                (manager.findFragmentByTag("popup") as PopupFragment).registerViewModel(BaseViewModel::class.java, true))
        }
        val before = models()
        controller.recreate()
        idle()
        // Both registerViewModel calls with true must return the very same objects after
        // recreation.
        models().forEachIndexed { i, model -> assertSame(before[i], model) }
    }

    class BackFragment : BaseFragment(), FragmentBackHelper {
        var backs = 0
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = View(inflater.context)
        override fun onBackPressed(): Boolean { backs++; return true }
    }

    @Test
    fun aFragmentPoppedBackFromTheBackStackGetsBackPressesAgain() {
        val back = BackFragment()
        val manager = activity.supportFragmentManager
        manager.beginTransaction().add(android.R.id.content, back).commitNow()
        // Replacing with a back-stack entry and popping it brings BackFragment back. The back
        // press must then still reach it, exactly once.
        manager.beginTransaction().replace(android.R.id.content, Fragment()).addToBackStack(null).commit()
        idle()
        manager.popBackStackImmediate()
        activity.onBackPressed()
        assertEquals(1, back.backs)
    }

    @Test
    fun aReceiverRegisteredForMoreActionsGetsEachBroadcastOnce() {
        activity.listen("a")
        activity.listen("b")
        // sendBroadcastSync delivers before it returns, so no idling is needed. Two listen calls
        // for different actions must not make either broadcast arrive twice.
        CommonApplication.localBroadcastManager.sendBroadcastSync(Intent("a"))
        CommonApplication.localBroadcastManager.sendBroadcastSync(Intent("b"))
        assertEquals(listOf("a", "b"), activity.received)
    }
}
