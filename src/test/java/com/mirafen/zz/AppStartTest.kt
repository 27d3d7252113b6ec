/*
 * Runs a cold start under Robolectric the way a user would. It checks that the uni-app SDK was
 * already initialised, builds the splash activity and advances the main looper until it has
 * launched the next screen. It then builds UniAppActivity from that same intent and looks up the
 * privacy dialog fragment by its tag. Each screen is printed as the visible text of its view tree,
 * in depth-first layout order.
 */
package com.mirafen.zz

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.mirafen.zz.TestSupport.idle
import com.mirafen.zz.activity.splash.SplashActivity
import com.mirafen.zz.activity.uni.UniAppActivity
import io.dcloud.feature.sdk.DCUniMPSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app from its launcher as a user does, and prints what each screen shows. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startShowsTheSplashThenTheMainScreenWithThePrivacyDialog() {
        // The SDK has to be initialised by the time any activity exists; checking it first makes
        // the test fail here instead of somewhere later in the flow.
        assertTrue(DCUniMPSDK.getInstance().isInitialize)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        printScreen(splash)
        // Moves the main looper clock forward by 2100 ms and runs everything posted with a delay
        // up to that point. If the splash has started nothing by then, nextStartedActivity is null
        // and the next line throws.
        idle(2100)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(UniAppActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        // Building from the captured intent gives UniAppActivity exactly the component and extras
        // that the splash put on it.
        val main = Robolectric.buildActivity(UniAppActivity::class.java, next).setup().get()
        // Runs the tasks that are already due, so any pending fragment transaction commits before
        // the lookup by tag; the cast throws if no fragment carries that tag.
        idle()
        val dialog = main.supportFragmentManager.findFragmentByTag("PrivacyDialogFragment") as DialogFragment
        printScreen(main)
        println("[dialog]")
        val texts = textsOf(dialog.requireView())
        texts.forEach { println("  $it") }
        assertTrue(texts.contains("同意"))
    }

    private fun printScreen(activity: Activity) {
        println("[${activity.javaClass.simpleName}]")
        textsOf(activity.window.decorView).forEach { println("  $it") }
    }

    /**
     * A view that is not VISIBLE is skipped together with its whole subtree. A TextView, which
     * includes buttons, adds at most one entry, and blank text adds none. Example: a visible group
     * holding TextViews "A", a GONE "B" and "" yields ["A"].
     */
    private fun textsOf(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { textsOf(view.getChildAt(it)) }
        else -> emptyList()
    }
}
