package com.calvolio.app

import org.amnezia.awg.backend.Tunnel

/**
 * The tunnel that is handed to GoBackend. Each state change the backend reports is passed on to
 * onState.
 */
class AmneziaTunnel(
    private val name: String,
    private val onState: (Tunnel.State) -> Unit = {}
) : Tunnel {
    override fun getName(): String = name

    override fun onStateChange(newState: Tunnel.State) = onState(newState)
}
