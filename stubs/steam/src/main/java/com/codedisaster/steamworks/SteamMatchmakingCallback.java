// Stands in for Steam (steamworks4j 1.9.0 backed by a loopback relay, see stub.steam.SteamRelay).
package com.codedisaster.steamworks;

/** The matchmaking callbacks the relay raises. */
public interface SteamMatchmakingCallback {
    void onLobbyEnter(SteamID steamIDLobby, int chatPermissions, boolean blocked,
            SteamMatchmaking.ChatRoomEnterResponse response);

    void onLobbyDataUpdate(SteamID steamIDLobby, SteamID steamIDMember, boolean success);

    void onLobbyChatUpdate(SteamID steamIDLobby, SteamID steamIDUserChanged,
            SteamID steamIDMakingChange, SteamMatchmaking.ChatMemberStateChange stateChange);

    void onLobbyMatchList(int lobbiesMatching);

    void onLobbyCreated(SteamResult result, SteamID steamIDLobby);
}
