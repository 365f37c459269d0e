// Stands in for Steam (steamworks4j 1.9.0 backed by a loopback relay, see stub.steam.SteamRelay).
package com.codedisaster.steamworks;

import stub.steam.RelayConnection;

abstract class SteamInterface {
    protected long callback;

    SteamInterface() {
    }

    SteamInterface(long callback) {
        this.callback = callback;
    }

    public void dispose() {
        RelayConnection.unregister(callback);
    }
}
