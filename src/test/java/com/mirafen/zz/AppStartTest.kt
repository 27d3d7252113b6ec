package com.mirafen.zz

import android.os.Looper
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startOpensTheMainScreenAfterTwoSeconds() {
        assertTrue(DCUniMPSDK.getInstance().isInitialize)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(UniAppActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
