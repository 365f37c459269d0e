// Stands in for Steam (steamworks4j 1.9.0 backed by a loopback relay, see stub.steam.SteamRelay).
package com.codedisaster.steamworks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import stub.steam.RelayConnection;
import stub.steam.SteamRelay;

/**
 * The calls whose results go to one callback, named by its handle (SteamInterface.callback).
 * Each returns a SteamAPICall handle, 0 when Steam is not running.
 */
final class SteamMatchmakingNative {
    private static final AtomicLong CALLS = new AtomicLong();
    // Steam keeps one set of filters for the next lobby list request, and the last result.
    static final List<String> filters = new ArrayList<>();
    static volatile int slots;
    static volatile int resultCount = 50;
    static volatile long[] lobbies = new long[0];

    static long createLobby(long callback, int lobbyType, int maxMembers) {
        RelayConnection connection = RelayConnection.get(false);
        if (connection == null) return 0;
        SteamRelay.Frame reply = connection.call("lobby.create", lobbyType, maxMembers);
        SteamID lobby = new SteamID(reply == null ? 0 : reply.number(1));
        connection.post(() -> {
            Object target = RelayConnection.registered(callback);
            if (target instanceof SteamMatchmakingCallback)
                ((SteamMatchmakingCallback) target).onLobbyCreated(reply == null ? SteamResult.Fail : SteamResult.OK, lobby);
        });
        return CALLS.incrementAndGet();
    }

    static long requestLobbyList(long callback) {
        RelayConnection connection = RelayConnection.get(false);
        if (connection == null) return 0;
        List<Object> arguments = new ArrayList<>();
        arguments.add(resultCount);
        arguments.add(slots);
        synchronized (filters) {
            arguments.addAll(filters);
            filters.clear();
        }
        slots = 0;
        resultCount = 50;
        SteamRelay.Frame reply = connection.call("lobby.list", arguments.toArray());
        long[] found = new long[reply == null ? 0 : reply.size() - 1];
        for (int i = 0; i < found.length; i++) found[i] = reply.number(i + 1);
        connection.post(() -> {
            lobbies = found;
            Object target = RelayConnection.registered(callback);
            if (target instanceof SteamMatchmakingCallback) ((SteamMatchmakingCallback) target).onLobbyMatchList(found.length);
        });
        return CALLS.incrementAndGet();
    }
}
