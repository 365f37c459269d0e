// Stands in for Steam (steamworks4j 1.9.0 backed by a loopback relay, see stub.steam.SteamRelay).
package com.codedisaster.steamworks;

import stub.steam.RelayConnection;
import stub.steam.SteamRelay;

/**
 * Lobbies live in the relay. Reads work on any existing lobby; data and leaving are
 * the owner's or member's. The lobby list shows public and invisible lobbies.
 */
public class SteamMatchmaking extends SteamInterface {
    public enum LobbyType {
        Private,
        FriendsOnly,
        Public,
        Invisible,
        PrivateUnique
    }

    /** String filters compare with Equal or NotEqual. */
    public enum LobbyComparison {
        Equal,
        NotEqual
    }

    /** Everyone is on this machine, so every distance matches. */
    public enum LobbyDistanceFilter {
        Close,
        Default,
        Far,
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
        long[] members = members(steamIDLobby);
        return new SteamID(members.length == 0 ? 0 : members[0]);
    }

    private static long[] members(SteamID lobby) {
        SteamRelay.Frame reply = call("lobby.members", lobby.handle);
        long[] members = new long[reply == null ? 0 : reply.size() - 1];
        for (int i = 0; i < members.length; i++) members[i] = reply.number(i + 1);
        return members;
    }

    private static SteamRelay.Frame call(String request, Object... arguments) {
        RelayConnection connection = RelayConnection.get(false);
        return connection == null ? null : connection.call(request, arguments);
    }
}
