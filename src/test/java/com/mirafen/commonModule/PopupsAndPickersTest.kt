/*
 * Robolectric tests for popups and pickers: the photo popup that opens the picture selector, the
 * date picker dialog and image-size helper, the run popups, and the masked countdown. Popups are
 * found through the shadow application's latest popup window and dialogs through ShadowDialog.
 * Started activities are read from the shadow activity.
 */
package com.mirafen.commonModule

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.NumberPicker
import android.widget.TextView
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.luck.picture.lib.PictureSelectorActivity
import com.luck.picture.lib.PictureSelectorCameraEmptyActivity
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureSelectionConfig
import com.mirafen.commonModule.ext.dip2px
import com.mirafen.commonModule.util.GlideEngine
import com.mirafen.commonModule.widget.PhotoPopWindow
import com.mirafen.commonModule.widget.ViewUtil
import com.mirafen.zz.TestSupport.idle
import com.mirafen.zz.widget.JoggingPopWindow
import com.mirafen.zz.widget.MaskCountDownDialogFragment
import com.mirafen.zz.widget.RunTelPopWindow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class PopupsAndPickersTest {
    private val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()

    private fun latestPopup() = shadowOf(activity.application).latestPopupWindow!!

    /**
     * Collects NumberPickers depth-first in child order. The date test relies on this order to get
     * year, month and day.
     */
    private fun pickers(view: View): List<NumberPicker> = when (view) {
        is NumberPicker -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { pickers(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun photoPopWindowOpensAlbumOrCameraAndCancelRestoresTheWindow() {
        PhotoPopWindow.showPhotoPopWindow(activity, 9)
        val popup = latestPopup()
        // While the popup shows, the window behind it is dimmed to half alpha; cancelling sets it
        // back to 1.
        assertEquals(0.5f, activity.window.attributes.alpha)
        popup.contentView.findViewById<View>(R.id.tv_album).performClick()
        val album = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PictureSelectorActivity::class.java.name, album.intent.component!!.className)
        assertEquals(PictureConfig.CHOOSE_REQUEST, album.requestCode)
        // The selection limit given to the popup is expected in the selector's shared config, and
        // the image engine must be one shared instance.
        assertEquals(9, PictureSelectionConfig.getInstance().maxSelectNum)
        assertSame(GlideEngine.createGlideEngine(), PictureSelectionConfig.imageEngine)
        Thread.sleep(900) // PictureSelector drops a second request within 800 ms
        popup.contentView.findViewById<View>(R.id.tv_camera).performClick()
        assertEquals(PictureSelectorCameraEmptyActivity::class.java.name,
            shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
        popup.contentView.findViewById<View>(R.id.tv_cancel).performClick()
        assertFalse(popup.isShowing)
        assertEquals(1f, activity.window.attributes.alpha)
    }

    @Test
    fun timePickerIsBoundedTo2020Through2029AndHandsOnThePickedDate() {
        var picked: Date? = null
        ViewUtil.showTimePickerView(activity, OnTimeSelectListener { date, _ -> picked = date })
        val dialog = ShadowDialog.getLatestDialog()
        val (year, month, day) = pickers(dialog.window!!.decorView)
        assertEquals(2020, year.minValue)
        assertEquals(2029, year.maxValue)
        year.value = 2024
        // The month picker counts from 1 while Calendar.MONTH counts from 0. Picking 2 (February
        // 2024, which has a 29th) therefore reads back as 1.
        month.value = 2
        day.value = 29
        // Only a Button is taken, since other views in the dialog may carry the same text.
        dialog.window!!.decorView.findViewWithText("确定").performClick()
        val calendar = Calendar.getInstance().apply { time = picked!! }
        assertEquals(listOf(2024, 1, 29), listOf(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)))
        assertFalse(dialog.isShowing)

        // Width is (screen width − 60 dp) / 3 in whole pixels, and height is (width − 20 dp) ×
        // 0.75, truncated. For example, at 1080 px wide with 60 dp = 180 px and 20 dp = 60 px:
        // width = (1080 − 180) / 3 = 300 and height = (300 − 60) × 0.75 = 180.
        val params = ViewUtil.getImageParams(activity, 3, 0.75, 20f, 60f)
        val size = (activity.resources.displayMetrics.widthPixels - activity.dip2px(60f)) / 3
        assertEquals(size, params.width)
        assertEquals(((size - activity.dip2px(20f)) * 0.75).toInt(), params.height)
    }

    private fun View.findViewWithText(text: String): View {
        val found = ArrayList<View>()
        findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        return found.first { it is Button }
    }

    @Test
    fun runPopupsCloseThemselvesAndDialTheNumber() {
        JoggingPopWindow.showRunRolePopWindow(activity)
        val role = latestPopup()
        role.contentView.findViewById<View>(com.mirafen.zz.R.id.iv_close).performClick()
        assertFalse(role.isShowing)
        // Closing the role popup is expected to restore the window's alpha to 1.
        assertEquals(1f, activity.window.attributes.alpha)

        RunTelPopWindow.showTelPopWindow(activity, "10086")
        val tel = latestPopup()
        val number = tel.contentView.findViewById<TextView>(com.mirafen.zz.R.id.tv_tel)
        assertEquals("呼叫 10086", number.text.toString())
        number.performClick()
        val dial = shadowOf(activity).nextStartedActivity
        // The number is passed to ACTION_DIAL, which opens the dialer rather than placing the
        // call.
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:10086", dial.data.toString())
        tel.contentView.findViewById<View>(com.mirafen.zz.R.id.tv_cancel).performClick()
        assertFalse(tel.isShowing)
    }

    @Test
    fun maskCountdownShowsThreeTwoOneGoThenCallsBack() {
        var finished = false
        val mask = MaskCountDownDialogFragment(activity)
        mask.setOnDialogCallBack(object : MaskCountDownDialogFragment.IOnDialogCallBack {
            override fun onFinish() { finished = true }
        })
        mask.showDialog()
        idle()
        val seen = ArrayList<String>()
        // Samples the countdown text every 500 ms for 4 s and keeps each new non-empty value once,
        // so all four steps are seen however long each lasts. Once the fragment is gone its view
        // is null and adds nothing.
        repeat(8) {
            idle(500)
            mask.view?.findViewById<TextView>(com.mirafen.zz.R.id.tv_mask_countdown)?.text?.toString()
                ?.takeIf { it.isNotEmpty() && seen.lastOrNull() != it }?.let { seen.add(it) }
        }
        assertEquals(listOf("3", "2", "1", "GO"), seen)
        assertTrue(finished)
        assertFalse(mask.isAdded)

        val dismissed = MaskCountDownDialogFragment(activity)
        dismissed.showDialog()
        idle(500)
        // Dismissing mid-countdown must leave nothing added, even after 5 s more.
        dismissed.dismissAllowingStateLoss()
        idle(5000)
        assertFalse(dismissed.isAdded)
    }
}
