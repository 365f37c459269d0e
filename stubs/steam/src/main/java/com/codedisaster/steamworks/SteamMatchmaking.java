// Stands in for Steam (steamworks4j 1.9.0 backed by a loopback relay, see stub.steam.SteamRelay).
package com.codedisaster.steamworks;

import stub.steam.RelayConnection;
import stub.steam.SteamRelay;

/**
 * Lobbies live in the relay. Reads work on any existing lobby; data and leaving are
 * the owner's or member's. The lobby list shows public lobbies.
 */
public class SteamMatchmaking extends SteamInterface {
    /** In Steam's order: the relay and the native createLobby take the ordinal. */
    public enum LobbyType {
        Private,
        FriendsOnly,
        Public
    }

    public enum LobbyComparison {
        Equal
    }

    /** Everyone is on this machine, so every distance matches. */
    public enum LobbyDistanceFilter {
        Worldwide
    }

    public SteamMatchmaking(SteamMatchmakingCallback callback) {
        super(RelayConnection.register(false, callback));
    }

    public SteamAPICall requestLobbyList() {
        return new SteamAPICall(SteamMatchmakingNative.requestLobbyList(callback));
    }

    public void addRequestLobbyListStringFilter(String keyToMatch, String valueToMatch, LobbyComparison comparisonType) {
        synchronized (SteamMatchmakingNative.filters) {
            SteamMatchmakingNative.filters.add(keyToMatch);
            SteamMatchmakingNative.filters.add(valueToMatch);
            SteamMatchmakingNative.filters.add(comparisonType.name());
        }
    }

    public void addRequestLobbyListFilterSlotsAvailable(int slotsAvailable) {
        SteamMatchmakingNative.slots = slotsAvailable;
    }

    public void addRequestLobbyListDistanceFilter(LobbyDistanceFilter distance) {
    }

    public void addRequestLobbyListResultCountFilter(int maxResults) {
        SteamMatchmakingNative.resultCount = maxResults;
    }

    public SteamID getLobbyByIndex(int lobby) {
        long[] lobbies = SteamMatchmakingNative.lobbies;
        return new SteamID(lobby >= 0 && lobby < lobbies.length ? lobbies[lobby] : 0);
    }

    public SteamAPICall createLobby(LobbyType lobbyType, int maxMembers) {
        return new SteamAPICall(SteamMatchmakingNative.createLobby(callback, lobbyType.ordinal(), maxMembers));
    }

    public void leaveLobby(SteamID steamIDLobby) {
        RelayConnection connection = RelayConnection.get(false);
        if (connection != null) connection.send("lobby.leave", steamIDLobby.handle);
    }

    public String getLobbyData(SteamID steamIDLobby, String key) {
        SteamRelay.Frame reply = call("lobby.get", steamIDLobby.handle, key);
        return reply == null ? "" : reply.text(1);
    }

    public boolean setLobbyData(SteamID steamIDLobby, String key, String value) {
        return call("lobby.set", steamIDLobby.handle, key, value) != null;
    }

    public boolean deleteLobbyData(SteamID steamIDLobby, String key) {
        return call("lobby.delete", steamIDLobby.handle, key) != null;
    }

    /** The member who has been in the lobby longest. */
    public SteamID getLobbyOwner(SteamID steamIDLobby) {
        SteamRelay.Frame reply = call("lobby.owner", steamIDLobby.handle);
        return new SteamID(reply == null ? 0 : reply.number(1));
    }

    private static SteamRelay.Frame call(String request, Object... arguments) {
        RelayConnection connection = RelayConnection.get(false);
        return connection == null ? null : connection.call(request, arguments);
    }
}
