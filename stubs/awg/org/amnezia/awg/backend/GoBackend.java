// Stand-in for the AmneziaWG library's GoBackend, the device tunnel (org.amnezia.awg, served by
// no registry here). It opens no interface: it keeps each tunnel's state, tells the tunnel of each
// change through onStateChange and logs it.
package org.amnezia.awg.backend;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.amnezia.awg.config.Config;

public final class GoBackend {
    private final Map<Tunnel, Tunnel.State> states = new HashMap<>();

    public GoBackend(Context context) {
    }

    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        Tunnel.State current = states.getOrDefault(tunnel, Tunnel.State.DOWN);
        if (state == current) return current;
        if (state == Tunnel.State.UP && config == null) {
            throw new IllegalArgumentException("Tunnel " + tunnel.getName() + " has no config");
        }
        states.put(tunnel, state);
        Log.i("AmneziaWG/GoBackend", "Tunnel " + tunnel.getName() + ": " + current + " -> " + state);
        tunnel.onStateChange(state);
        return state;
    }
}
