// Stands in for Steam (steamworks4j 1.9.0 backed by a loopback relay, see stub.steam.SteamRelay).
package com.codedisaster.steamworks;

import stub.steam.RelayConnection;

public class SteamUser extends SteamInterface {
    public SteamUser(SteamUserCallback callback) {
        super(RelayConnection.register(false, callback));
    }

    public SteamID getSteamID() {
        RelayConnection connection = RelayConnection.get(false);
        return new SteamID(connection == null ? 0 : connection.steamId);
    }
}
