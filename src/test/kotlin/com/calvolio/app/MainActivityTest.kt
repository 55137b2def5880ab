/*
 * Robolectric tests of the main screen, run against the stub API server. Each test has a signed-in
 * account whose key is key-1, and VPN permission already granted. Each test saves a server choice,
 * launches the activity, taps power and waits for the status text. It then advances the main
 * looper a second at a time to drive the timer and the traffic updates. UidTrafficStats replaces
 * TrafficStats' per-uid counters, so a test can set local traffic by hand.
 */
package com.calvolio.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.TrafficStats
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.VideoView
import com.calvolio.api.Account
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService

/** The app's uid counters, which Robolectric leaves unsupported. */
@Implements(TrafficStats::class)
class UidTrafficStats {
    /**
     * Both counters return the same value. Adding n bytes therefore counts as n received plus n
     * sent, 2n in all.
     */
    companion object {
        var bytes = 0L

        @JvmStatic @Implementation
        fun getUidRxBytes(uid: Int) = bytes

        @JvmStatic @Implementation
        fun getUidTxBytes(uid: Int) = bytes
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : ApiServerTest() {

    /**
     * One GiB is 1 073 741 824 bytes. The free allowance shown on screen is 3 of these, printed as
     * "3.00 GB".
     */
    private val gib = 1024L * 1024L * 1024L
    private lateinit var activity: MainActivity

    @Before
    fun signedIn() {
        server.accounts["ali@example.com"] = Account("password1", "key-1")
        prefs("calvolio").edit().putString("auth_user_key", "key-1").commit()
        // A null prepare result means VPN permission is already held. Tapping power then connects
        // without first starting a permission activity.
        ShadowVpnService.setPrepareResult(null)
    }

    private fun launch(selectedServer: String): MainActivity {
        prefs("calvolio_settings").edit().putString("selected_server", selectedServer).commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun tapPower() = activity.findViewById<Button>(R.id.vpnPowerButton).performClick()

    /**
     * Runs the main looper tasks that fall due within the given seconds, moving the clock that
     * drives the running-time and quota updates.
     */
    private fun tick(seconds: Long) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)

    @Test
    fun powerButtonConnectsAndDisconnectsOnTheBundledUz2Config() {
        launch("UZ2")
        tapPower()
        waitUntil { text(R.id.statusText) == "YOQILGAN" }
        assertEquals(Color.rgb(0, 255, 120), activity.findViewById<TextView>(R.id.statusText).currentTextColor)
        // Two one-second ticks show 00:00:02. With nothing used, the full 3.00 GB is still free.
        repeat(2) { tick(1) }
        assertEquals("00:00:02", text(R.id.timerText))
        assertEquals("FREE: 3.00 GB", text(R.id.trafficLimitText))
        // The plasma ring is expected as the last child of the power container.
        val ring = activity.findViewById<ViewGroup>(R.id.powerContainer).let { it.getChildAt(it.childCount - 1) }
        assertTrue(ring is PlasmaRingView && ring.isShown)

        tapPower()
        waitUntil { text(R.id.statusText) == "O‘CHIRILGAN" }
        // One more tick lets the ring hide and the timer reset after the disconnect.
        tick(1)
        assertFalse(ring.isShown)
        assertEquals("00:00:00", text(R.id.timerText))
    }

    @Test
    fun uzCachesItsKeyAndMakesANewOneWhenTheCachedOneFails() {
        // The stub answers a cached key it never issued with 403, so ApiClient throws. The app is
        // expected to obtain and save a new uz key and still connect.
        prefs("calvolio_api").edit().putString("uz_user_key", "stale").commit()
        launch("UZ")
        tapPower()
        waitUntil { text(R.id.statusText) != "ULANMOQDA..." }

        assertEquals("YOQILGAN", text(R.id.statusText))
        val key = prefs("calvolio_api").getString("uz_user_key", null)
        assertTrue(key != null && key != "stale")
    }

    @Test
    fun nlTakesItsQuotaFromTheServer() {
        // One GiB already used on the server leaves 3 − 1 = 2.00 GB free.
        server.accounts.getValue("ali@example.com").freeUsedBytes = gib
        launch("NL")
        tapPower()
        waitUntil { text(R.id.statusText) == "YOQILGAN" }
        tick(1)
        assertEquals("FREE: 2.00 GB", text(R.id.trafficLimitText))

        // Raising the server's figure to 2 GiB must appear at a later quota poll as 1.00 GB. The
        // loop keeps ticking until it does.
        server.accounts.getValue("ali@example.com").freeUsedBytes = 2 * gib
        tick(3)
        waitUntil { tick(1); text(R.id.trafficLimitText) == "FREE: 1.00 GB" }
    }

    @Test
    fun nlShowsTheServersErrorForAnUnknownKey() {
        // For an unknown key, the stub answers /auth/config with status 200, ok false and error
        // "Unknown user key". The screen shows that text after "XATO: " and enables the button
        // again.
        prefs("calvolio").edit().putString("auth_user_key", "unknown").commit()
        launch("NL")
        tapPower()
        waitUntil { text(R.id.statusText) == "XATO: Unknown user key" }
        assertTrue(activity.findViewById<Button>(R.id.vpnPowerButton).isEnabled)
    }

    @Test
    @Config(shadows = [UidTrafficStats::class])
    fun localTrafficIsCountedAndPersistedOffNl() {
        UidTrafficStats.bytes = 1000L
        launch("UZ2")
        tapPower()
        waitUntil { text(R.id.statusText) == "YOQILGAN" }
        // Each counter grows by a quarter GiB, so received plus sent grow by half a GiB. The 1000
        // bytes present before connecting are not counted. That gives used_bytes of gib/2 and 3 −
        // 0.5 = 2.50 GB free.
        UidTrafficStats.bytes += gib / 4
        tick(1)

        assertEquals(gib / 2, prefs("calvolio_traffic").getLong("used_bytes", 0L))
        assertEquals("FREE: 2.50 GB", text(R.id.trafficLimitText))
    }

    @Test
    fun reachingTheFreeLimitClosesTheTunnel() {
        // Already at the 3 GiB free limit, so connecting ends in LIMIT TUGADI with 0.00 GB left.
        prefs("calvolio_traffic").edit().putLong("used_bytes", 3 * gib).commit()
        launch("UZ2")
        tapPower()
        waitUntil { text(R.id.statusText) == "LIMIT TUGADI" }
        assertEquals("FREE: 0.00 GB", text(R.id.trafficLimitText))
    }

    @Test
    fun grantedPermissionStartsTheConnection() {
        // A non-null prepare result means permission has to be asked for first. The tap then only
        // starts that intent for a result, and the status stays disconnected until RESULT_OK comes
        // back.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        launch("UZ2")
        tapPower()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals("O‘CHIRILGAN", text(R.id.statusText))

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        waitUntil { text(R.id.statusText) == "YOQILGAN" }
    }

    @Test
    fun powerWithoutAnAuthKeyOpensRegistration() {
        // With no auth key, the tap must open registration and reset setup_complete to false.
        prefs("calvolio").edit().remove("auth_user_key").putBoolean("setup_complete", true).commit()
        launch("NL")
        tapPower()

        assertEquals(RegisterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertFalse(prefs("calvolio").getBoolean("setup_complete", true))
    }

    @Test
    fun serverDialogSavesAndShowsTheChoice() {
        launch("NL")
        activity.findViewById<Button>(R.id.serverButton).performClick()
        // Item 2 of the server list is UZ2, which is saved and shown on the button.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)

        assertEquals("UZ2", prefs("calvolio_settings").getString("selected_server", null))
        assertEquals("🇺🇿 O‘zbekiston 2", text(R.id.serverButton))
    }

    @Test
    fun languageDialogSavesTheLanguageAndUpdatesTexts() {
        launch("NL")
        activity.findViewById<Button>(R.id.settingsButton).performClick()
        // Item 2 of the language list is English. It is saved in the CalvoLioSettings file, which
        // is a different file from calvolio_settings.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)

        assertEquals("en", prefs("CalvoLioSettings").getString("language", null))
        assertEquals("DISCONNECTED", text(R.id.statusText))
        assertEquals("Running time: 00:00:00", text(R.id.timerText))
    }

    @Test
    fun telegramOpensTheChannelAndProGivesHapticFeedback() {
        launch("NL")
        activity.findViewById<Button>(R.id.telegramButton).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://t.me/example_channel", intent.dataString)

        val pro = activity.findViewById<Button>(R.id.proButton)
        pro.performClick()
        assertEquals(android.view.HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(pro).lastHapticFeedbackPerformed())
    }

    @Test
    fun backgroundVideoAndRingAreInPlace() {
        launch("NL")
        val video = activity.findViewById<VideoView>(R.id.animatedBackground)
        assertEquals("android.resource://com.calvolio.app/${R.raw.calvolio_clean_background}", shadowOf(video).videoURIString)
        val container = activity.findViewById<ViewGroup>(R.id.powerContainer)
        assertTrue((0 until container.childCount).any { container.getChildAt(it) is RingAnimationView })
    }
}
