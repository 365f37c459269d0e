// Stands in for Steam (steamworks4j 1.9.0 backed by a loopback relay, see stub.steam.SteamRelay).
package com.codedisaster.steamworks;

/** The matchmaking callbacks the relay raises. */
public interface SteamMatchmakingCallback {
    void onLobbyMatchList(int lobbiesMatching);

    void onLobbyCreated(SteamResult result, SteamID steamIDLobby);
}
