/*
 * Robolectric tests that start the app's service against the stub API server. They read the
 * tunnel's state changes from the lines GoBackend logs under its tag.
 */
package com.calvolio.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CalvoLioServiceTest : ApiServerTest() {

    private fun tunnelLog() = ShadowLog.getLogsForTag("AmneziaWG/GoBackend").map { it.msg }

    @Test
    fun startBringsTheTunnelUpOnceKeyedAndDestroyBringsItDown() {
        // The user key and config are fetched off the main thread, so the test waits for the first
        // tunnel log line before it checks anything.
        val controller = Robolectric.buildService(CalvoLioService::class.java).create().startCommand(0, 1)
        waitUntil { tunnelLog().isNotEmpty() }
        val key = prefs("calvolio_api").getString("user_key", null)
        assertEquals(listOf("Tunnel CalvoLio: DOWN -> UP"), tunnelLog())

        // A second start must reuse the key saved by the first start rather than create a new
        // user.
        controller.startCommand(0, 2)
        Thread.sleep(500)
        assertEquals(key, prefs("calvolio_api").getString("user_key", null))

        controller.destroy()
        assertEquals("Tunnel CalvoLio: UP -> DOWN", tunnelLog().last())
    }

    @Test
    fun destroyBeforeTheConfigArrivesLeavesTheTunnelDown() {
        // The wait for the saved key lets the background request finish, so a late UP transition
        // would already show in the log.
        Robolectric.buildService(CalvoLioService::class.java).create().startCommand(0, 1).destroy()
        waitUntil { prefs("calvolio_api").getString("user_key", null) != null }
        Thread.sleep(500)
        assertNotEquals("Tunnel CalvoLio: DOWN -> UP", tunnelLog().lastOrNull())
    }

    @Test
    fun failedStartStopsTheService() {
        // With the server stopped, every API call fails to connect.
        server.stop()
        val service = Robolectric.buildService(CalvoLioService::class.java).create().startCommand(0, 1).get()
        waitUntil { shadowOf(service).isStoppedBySelf }
    }
}
