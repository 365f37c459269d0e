// Stands in for Steam (steamworks4j 1.9.0 backed by a loopback relay, see stub.steam.SteamRelay).
package com.codedisaster.steamworks;

import stub.steam.RelayConnection;

/** The user's Steam: running while this process is connected to the relay. */
public class SteamAPI {
    /** Nothing native to load here. */
    public static void loadLibraries() throws SteamException {
    }

    /** False when no relay is configured or reachable. */
    public static boolean init() throws SteamException {
        return RelayConnection.connect(false);
    }

    /** Delivers the queued callbacks on the calling thread. */
    public static void runCallbacks() {
        RelayConnection.runCallbacks(false);
    }
}
