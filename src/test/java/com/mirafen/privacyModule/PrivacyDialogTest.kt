/*
 * Tests the privacy consent dialog that UniAppActivity shows while SpDelegate.agreePrivacy is
 * false. Its two links start PrivacyActivity with flag 0 or 1 and the matching title. Agreeing
 * stores consent, removes the dialog and starts the mini program. Disagreeing finishes the
 * activity.
 */
package com.mirafen.privacyModule

import android.widget.TextView
import com.mirafen.privacyModule.activity.PrivacyActivity
import com.mirafen.zz.TestSupport.idle
import com.mirafen.zz.activity.uni.UniAppActivity
import com.mirafen.zz.sp.SpDelegate
import io.dcloud.feature.sdk.DCUniMPSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The privacy consent dialog of the main screen, its two links and the page they open. */
@RunWith(RobolectricTestRunner::class)
class PrivacyDialogTest {

    private fun openDialog(): UniAppActivity {
        // Clearing consent first makes the new activity show the dialog. idle then lets the dialog
        // fragment attach before the tests look it up by tag.
        SpDelegate.agreePrivacy = false
        val activity = Robolectric.buildActivity(UniAppActivity::class.java).setup().get()
        idle()
        return activity
    }

    private fun dialogView(activity: UniAppActivity, id: Int) =
        activity.supportFragmentManager.findFragmentByTag("PrivacyDialogFragment")!!.requireView().findViewById<TextView>(id)

    @Test
    fun linksOpenTheUserAgreementAndThePrivacyPolicy() {
        val activity = openDialog()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        for ((link, flag, title) in listOf(Triple(R.id.tv_user_privacy, 0, "用户协议"), Triple(R.id.tv_privacy, 1, "隐私政策"))) {
            dialogView(activity, link).performClick()
            val intent = app.nextStartedActivity
            assertEquals(PrivacyActivity::class.java.name, intent.component!!.className)
            assertEquals(flag, intent.getIntExtra("Privacy_Flag", -1))
            // The captured intent starts the page itself, so the flag extra it carries decides
            // which title and text appear.
            val page = Robolectric.buildActivity(PrivacyActivity::class.java, intent).setup().get()
            assertEquals(title, page.findViewById<TextView>(R.id.tv_privacy_title).text.toString())
            assertTrue(page.findViewById<TextView>(R.id.tv_privacy_content).text.contains(title))
        }
    }

    @Test
    fun agreeIsRememberedAndLaunchesTheMiniProgram() {
        val activity = openDialog()
        dialogView(activity, R.id.btn_agree).performClick()
        // The checks come 1100 ms after the click, so the mini program need not start at once.
        idle(1100)
        assertTrue(SpDelegate.agreePrivacy)
        assertTrue(DCUniMPSDK.getInstance().currentUniMP!!.isRuning)
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("PrivacyDialogFragment"))
    }

    @Test
    fun disagreeExits() {
        val activity = openDialog()
        dialogView(activity, R.id.btn_disagree).performClick()
        idle()
        // Disagreeing must leave consent unset as well as finish the screen.
        assertFalse(SpDelegate.agreePrivacy)
        assertTrue(activity.isFinishing)
    }
}
