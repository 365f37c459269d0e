// Stands in for Steam (steamworks4j 1.9.0 backed by a loopback relay, see stub.steam.SteamRelay).
package com.codedisaster.steamworks;

public class SteamID extends SteamNativeHandle {
    public SteamID() {
        super(0);
    }

    SteamID(long id) {
        super(id);
    }

    public static SteamID createFromNativeHandle(long id) {
        return new SteamID(id);
    }
}
