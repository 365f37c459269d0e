// Stands in for Steam (steamworks4j 1.9.0 backed by a loopback relay, see stub.steam.SteamRelay).
package com.codedisaster.steamworks;

public class SteamServerListRequest extends SteamNativeHandle {
    SteamServerListRequest(long handle) {
        super(handle);
    }
}
