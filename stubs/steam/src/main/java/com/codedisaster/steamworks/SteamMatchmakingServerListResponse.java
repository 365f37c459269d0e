// Stands in for Steam (steamworks4j 1.9.0 backed by a loopback relay, see stub.steam.SteamRelay).
package com.codedisaster.steamworks;

import stub.steam.RelayConnection;

/** Called from SteamAPI.runCallbacks until disposed. */
public abstract class SteamMatchmakingServerListResponse extends SteamInterface {
    public enum Response {
        ServerResponded,
        ServerFailedToRespond,
        NoServersListedOnMasterServer
    }

    protected SteamMatchmakingServerListResponse() {
        callback = RelayConnection.register(false, this);
    }

    public abstract void serverResponded(SteamServerListRequest request, int server);

    public abstract void serverFailedToRespond(SteamServerListRequest request, int server);

    public abstract void refreshComplete(SteamServerListRequest request, Response response);
}
