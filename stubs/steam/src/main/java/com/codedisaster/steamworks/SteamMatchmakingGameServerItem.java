// Stands in for Steam (steamworks4j 1.9.0 backed by a loopback relay, see stub.steam.SteamRelay).
package com.codedisaster.steamworks;

/** Filled by SteamMatchmakingServers.getServerDetails. */
public class SteamMatchmakingGameServerItem {
    int appID;
    String gameTags;

    public int getAppID() {
        return appID;
    }

    public String getGameTags() {
        return gameTags;
    }
}
