package com.calvolio.app

import android.content.Context
import android.net.TrafficStats
import android.os.Process
import java.io.ByteArrayInputStream
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

/**
 * Brings the AmneziaWG tunnel up and down through GoBackend. The status callback gets true when
 * the tunnel is up and false when it goes down.
 */
class VpnManager(context: Context) {

    private val backend = GoBackend(context)
    private var statusCallback: ((Boolean) -> Unit)? = null
    private val tunnel = AmneziaTunnel("CalvoLio") { state ->
        statusCallback?.invoke(state == Tunnel.State.UP)
    }

    fun setStatusCallback(callback: (Boolean) -> Unit) {
        statusCallback = callback
    }

    fun connect(configText: String) {
        val config = ByteArrayInputStream(configText.toByteArray(Charsets.UTF_8)).use { Config.parse(it) }
        backend.setState(tunnel, Tunnel.State.UP, config)
    }

    fun disconnect() {
        backend.setState(tunnel, Tunnel.State.DOWN, null)
    }

    /**
     * Received and sent bytes of this app's uid, which the tunnel runs under.
     */
    fun getTrafficBytes(): Pair<Long, Long> {
        val uid = Process.myUid()
        return Pair(TrafficStats.getUidRxBytes(uid), TrafficStats.getUidTxBytes(uid))
    }
}
