// Stands in for Steam (steamworks4j 1.9.0 backed by a loopback relay, see stub.steam.SteamRelay).
package com.codedisaster.steamworks;

import stub.steam.RelayConnection;
import stub.steam.SteamRelay;

/**
 * A logged-on game server is listed by the relay by its mod dir and tags (its other settings are
 * kept but not shown), under a Steam ID the relay gives at logon (or steam.serverId). logOff
 * removes the listing.
 */
public class SteamGameServer extends SteamInterface {
    public SteamGameServer(SteamGameServerCallback callback) {
        super(RelayConnection.register(true, callback));
    }

    public void setProduct(String product) {
        set("product", product);
    }

    public void setGameDescription(String gameDescription) {
        set("description", gameDescription);
    }

    public void setModDir(String modDir) {
        set("moddir", modDir);
    }

    public void setDedicatedServer(boolean dedicated) {
        set("dedicated", dedicated);
    }

    public void logOnAnonymous() {
        RelayConnection connection = RelayConnection.get(true);
        if (connection == null) return;
        SteamRelay.Frame reply = connection.call("gs.logon", System.getProperty("steam.serverId", ""));
        if (reply != null) {
            connection.steamId = reply.number(1);
            connection.loggedOn = true;
        }
        connection.post(() -> {
            for (SteamGameServerCallback callback : RelayConnection.registered(true, SteamGameServerCallback.class)) {
                if (reply != null) callback.onSteamServersConnected();
                else callback.onSteamServerConnectFailure(SteamResult.Fail, false);
            }
        });
    }

    public void logOff() {
        RelayConnection connection = RelayConnection.get(true);
        if (connection == null || !connection.loggedOn) return;
        connection.loggedOn = false;
        connection.send("gs.logoff");
        connection.post(() -> {
            for (SteamGameServerCallback callback : RelayConnection.registered(true, SteamGameServerCallback.class))
                callback.onSteamServersDisconnected(SteamResult.OK);
        });
    }

    /** Valid once logged on. */
    public SteamID getSteamID() {
        RelayConnection connection = RelayConnection.get(true);
        return new SteamID(connection == null ? 0 : connection.steamId);
    }

    public void setMaxPlayerCount(int playersMax) {
        set("maxplayers", playersMax);
    }

    public void setServerName(String serverName) {
        set("name", serverName);
    }

    public void setGameTags(String gameTags) {
        set("tags", gameTags);
    }

    /** Applied by the relay before this returns, so the next search sees it. */
    private static void set(String key, Object value) {
        RelayConnection connection = RelayConnection.get(true);
        if (connection != null) connection.call("gs.set", key, value);
    }
}
