// Stands in for Steam (steamworks4j 1.9.0 backed by a loopback relay, see stub.steam.SteamRelay).
package com.codedisaster.steamworks;

import stub.steam.RelayConnection;

/** P2P for the game server, under its own Steam ID. */
public class SteamGameServerNetworking extends SteamNetworking {
    public SteamGameServerNetworking(SteamNetworkingCallback callback) {
        super(true, RelayConnection.register(true, callback));
    }
}
