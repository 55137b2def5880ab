// Stand-in for the AmneziaWG library's Tunnel (org.amnezia.awg, served by no registry here):
// the name and state callback that GoBackend uses.
package org.amnezia.awg.backend;

public interface Tunnel {
    enum State { DOWN, UP }

    String getName();

    void onStateChange(State newState);
}
