// Stands in for Steam (steamworks4j 1.9.0 backed by a loopback relay, see stub.steam.SteamRelay).
package com.codedisaster.steamworks;

import stub.steam.RelayConnection;

/** The game server's Steam: running while its connection to the relay is open. */
public class SteamGameServerAPI {
    public enum ServerMode {
        NoAuthentication
    }

    /** Nothing native to load here. */
    public static void loadLibraries() throws SteamException {
    }

    /** False when no relay is configured or reachable. Address, ports and version are not used. */
    public static boolean init(int ip, short gamePort, short queryPort, ServerMode serverMode, String versionString)
            throws SteamException {
        return RelayConnection.connect(true);
    }

    public static void shutdown() {
        RelayConnection.shutdown(true);
    }

    public static void runCallbacks() {
        RelayConnection.runCallbacks(true);
    }
}
