// Stands in for Steam (steamworks4j 1.9.0 backed by a loopback relay, see stub.steam.SteamRelay).
package com.codedisaster.steamworks;

/** The game server callbacks the relay raises. */
public interface SteamGameServerCallback {
    void onSteamServersConnected();

    void onSteamServerConnectFailure(SteamResult result, boolean stillRetrying);

    void onSteamServersDisconnected(SteamResult result);
}
