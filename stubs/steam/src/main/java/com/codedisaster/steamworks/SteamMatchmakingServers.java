// Stands in for Steam (steamworks4j 1.9.0 backed by a loopback relay, see stub.steam.SteamRelay).
package com.codedisaster.steamworks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import stub.steam.RelayConnection;
import stub.steam.SteamRelay;

/**
 * The server browser over the relay's logged-on game servers of one app. Filters: "gamedir"
 * (exact mod dir) and "gametagsand" (every comma-separated tag present). Each server answers
 * through serverResponded, then refreshComplete, all from SteamAPI.runCallbacks.
 */
public class SteamMatchmakingServers extends SteamInterface {
    private static final AtomicLong REQUESTS = new AtomicLong();
    // Request handle -> its query, until released.
    private static final Map<Long, Query> QUERIES = new ConcurrentHashMap<>();

    public SteamServerListRequest requestInternetServerList(int appID, SteamMatchmakingKeyValuePair[] filters,
            SteamMatchmakingServerListResponse requestServersResponse) {
        RelayConnection connection = RelayConnection.get(false);
        if (connection == null) return new SteamServerListRequest(0);
        List<Object> arguments = new ArrayList<>();
        arguments.add(appID);
        for (SteamMatchmakingKeyValuePair filter : filters) {
            arguments.add(filter.getKey());
            arguments.add(filter.getValue());
        }
        long handle = REQUESTS.incrementAndGet();
        SteamServerListRequest request = new SteamServerListRequest(handle);
        SteamRelay.Frame reply = connection.call("servers", arguments.toArray());
        List<String[]> servers = new ArrayList<>();
        for (int i = 1; reply != null && i + 1 < reply.size(); i += 2) {
            servers.add(new String[] {reply.text(i), reply.text(i + 1)});
        }
        Query query = new Query(servers, requestServersResponse.callback);
        QUERIES.put(handle, query);
        // Every server the relay lists is reported through serverResponded, and
        // serverFailedToRespond is never raised here, whereas Steam pings each listed server and
        // reports the ones that do not answer through serverFailedToRespond.
        for (int i = 0; i < servers.size(); i++) {
            int index = i;
            connection.post(() -> {
                SteamMatchmakingServerListResponse target = query.target(handle);
                if (target != null) target.serverResponded(request, index);
            });
        }
        connection.post(() -> {
            SteamMatchmakingServerListResponse target = query.target(handle);
            if (target != null)
                target.refreshComplete(request, reply == null
                        ? SteamMatchmakingServerListResponse.Response.ServerFailedToRespond
                        : servers.isEmpty() ? SteamMatchmakingServerListResponse.Response.NoServersListedOnMasterServer
                        : SteamMatchmakingServerListResponse.Response.ServerResponded);
        });
        return request;
    }

    public boolean getServerDetails(SteamServerListRequest request, int server, SteamMatchmakingGameServerItem details) {
        Query query = QUERIES.get(request.handle);
        if (query == null || server < 0 || server >= query.servers.size()) return false;
        String[] found = query.servers.get(server);
        // Only the app id and the tags are filled in this stub, whereas Steam's server item also
        // carries the address, name, map and player counts.
        details.appID = Integer.parseInt(found[0]);
        details.gameTags = found[1];
        return true;
    }

    public void cancelQuery(SteamServerListRequest request) {
        Query query = QUERIES.get(request.handle);
        if (query != null) query.cancelled = true;
    }

    public void releaseRequest(SteamServerListRequest request) {
        QUERIES.remove(request.handle);
    }

    private static final class Query {
        final List<String[]> servers;
        final long response;
        volatile boolean cancelled;

        Query(List<String[]> servers, long response) {
            this.servers = servers;
            this.response = response;
        }

        /** The response still to be called: not cancelled, released or disposed. */
        SteamMatchmakingServerListResponse target(long handle) {
            if (cancelled || QUERIES.get(handle) != this) return null;
            return (SteamMatchmakingServerListResponse) RelayConnection.registered(response);
        }
    }
}
