package com.calvolio.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import com.calvolio.api.StubApiServer
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the condition holds, while the app's background work goes on. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in 10 s" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun prefs(name: String): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)

/** Starts the stub API server on a free port, points ApiClient at it and keeps its mail log. */
abstract class ApiServerTest {
    val mail = mutableListOf<String>()
    lateinit var server: StubApiServer

    @Before
    fun startServer() {
        server = StubApiServer(0) { mail += it }.start()
        ApiClient.baseUrl = server.url
    }

    @After
    fun stopServer() = server.stop()

    fun lastCode() = Regex("\\d{6}$").find(mail.last())!!.value
}
