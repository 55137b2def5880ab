/*
 * Runs a VPN tunnel as a started service. Each start command spawns a worker thread. The thread
 * reuses a stored API user key or creates and saves one through ApiClient, then fetches a config
 * text for a location. It checks the text, parses it and brings the tunnel up through one shared
 * GoBackend. onDestroy takes the same lock, marks the service destroyed and takes the tunnel down,
 * so a late worker cannot raise it after teardown.
 */
package com.calvolio.app

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import java.io.ByteArrayInputStream
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

class CalvoLioService : Service() {

    /**
     * The same tunnel object is passed to both the UP and DOWN calls.
     */
    private val tunnel = AmneziaTunnel("CalvoLio")
    /**
     * Created lazily by the first worker that gets this far, only under the service lock, and
     * cleared in onDestroy.
     */
    private var backend: GoBackend? = null
    /**
     * Set once in onDestroy under the lock; a worker that sees it set leaves without creating a
     * backend.
     */
    private var destroyed = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The network calls and parsing run off the main thread, where onStartCommand is called.
        Thread {
            try {
                val apiPrefs = getSharedPreferences("calvolio_api", Context.MODE_PRIVATE)
                var userKey = apiPrefs.getString("user_key", null)

                if (userKey.isNullOrBlank()) {
                    val created = ApiClient.createUser()
                    if (created.optBoolean("ok", false)) {
                        userKey = created.getString("user_key")
                        apiPrefs.edit().putString("user_key", userKey).apply()
                    } else {
                        // Throwing goes to the catch below, so the tunnel is not brought up.
                        throw IllegalStateException("API user creation failed")
                    }
                }

                getSharedPreferences("calvolio_settings", Context.MODE_PRIVATE)
                val location = "NL"

                // userKey is non-null here: it was either a stored non-blank value or was just
                // assigned from the creation response.
                val response = ApiClient.getConfig(userKey!!, location)
                val configText = response.getString("config")

                if (!configText.contains("[Interface]") || !configText.contains("[Peer]")) {
                    throw IllegalStateException("Invalid AWG configuration")
                }

                val config =
                    ByteArrayInputStream(configText.toByteArray(Charsets.UTF_8)).use {
                        Config.parse(it)
                    }

                // One backend is reused across repeated start commands, and none is brought up
                // once the service is destroyed.
                synchronized(this) {
                    if (destroyed) return@Thread
                    if (backend == null) {
                        backend = GoBackend(this)
                    }

                    backend!!.setState(tunnel, Tunnel.State.UP, config)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // stopSelf with this startId stops the service only if no newer start command has
                // arrived since.
                stopSelf(startId)
            }
        }.start()

        // Under START_STICKY the system may recreate the service after killing it, which runs this
        // setup again.
        return START_STICKY
    }

    override fun onDestroy() {
        synchronized(this) {
            destroyed = true
            try {
                // Errors while tearing down are swallowed, so the backend is still cleared and
                // super.onDestroy still runs.
                backend?.setState(tunnel, Tunnel.State.DOWN, null)
            } catch (_: Exception) {
            }
            backend = null
        }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
