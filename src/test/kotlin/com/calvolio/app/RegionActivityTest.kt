/*
 * Robolectric tests of the first screen. Without setup_complete, tapping a region vibrates and
 * opens registration; with setup_complete set, the screen forwards straight to the main screen.
 * The screen finishes itself in both cases.
 */
package com.calvolio.app

import android.os.Vibrator
import android.view.View
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RegionActivityTest {

    @Test
    fun firstRunRegionTapVibratesAndOpensRegistration() {
        val activity = Robolectric.buildActivity(RegionActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.regionTr).performClick()
        // Advancing the main looper by 300 ms lets any step posted after the tap run before the
        // vibration and the started activity are checked.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)

        // 55 ms is the vibration length recorded by Robolectric's Vibrator shadow.
        assertEquals(55L, shadowOf(activity.getSystemService(Vibrator::class.java)).milliseconds)
        assertEquals(RegisterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun setupCompleteForwardsToMain() {
        prefs("calvolio").edit().putBoolean("setup_complete", true).commit()
        val activity = Robolectric.buildActivity(RegionActivity::class.java).setup().get()

        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
