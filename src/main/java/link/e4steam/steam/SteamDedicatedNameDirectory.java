/*
 * Runs one Steam server-list query and turns the game tags of the dedicated servers that advertise
 * a given normalized name into decoded targets. search starts the query and returns a future.
 * Steam callbacks feed read, which collects matching targets. The caller must keep calling tick,
 * which settles the future once the list finishes, the 100-entry cap is hit, or 20 seconds pass.
 * choose then reduces the collected targets to a single server identity. The request, the callback
 * object and the future are shared fields, so cleanup and close release them together.
 */
package link.e4steam.steam;

import com.codedisaster.steamworks.SteamMatchmakingGameServerItem;
import com.codedisaster.steamworks.SteamMatchmakingKeyValuePair;
import com.codedisaster.steamworks.SteamMatchmakingServerListResponse;
import com.codedisaster.steamworks.SteamMatchmakingServers;
import com.codedisaster.steamworks.SteamServerListRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import link.e4steam.steam.SteamDedicatedNameProtocol.Target;

final class SteamDedicatedNameDirectory implements AutoCloseable {
    private final SteamMatchmakingServers browser = new SteamMatchmakingServers();
    private final List<Target> found = new ArrayList<>();
    private SteamServerListRequest request;
    private SteamMatchmakingServerListResponse response;
    private CompletableFuture<List<Target>> pending;
    private String name;
    private long deadline;
    /**
     * Set by refreshComplete or on overflow; once true, read ignores further results and the next
     * tick settles the search.
     */
    private boolean complete;
    /**
     * Makes tick fail the future instead of delivering a truncated list.
     */
    private boolean overflow;

    CompletableFuture<List<Target>> search(String requested) throws IOException {
        String wanted = SteamNamedAddress.normalize(requested);
        // Gets the new name along with the current name and future; a non-null answer is returned
        // as is and no new query starts.
        CompletableFuture<List<Target>> shared = SteamLookupSubscriptions.existing(
                wanted, name, pending);
        if (shared != null) return shared;

        // Resets all per-search state so targets or flags from an earlier search never leak into
        // this one.
        name = wanted;
        found.clear();
        overflow = false;
        complete = false;
        var result = pending = new CompletableFuture<>();
        // Wall-clock deadline: with a search started at 1000 ms, tick(20999) keeps waiting and
        // tick(21000) settles whatever has been found.
        deadline = System.currentTimeMillis() + 20000L;
        response = new SteamMatchmakingServerListResponse() {
            @Override
            public void serverResponded(SteamServerListRequest handle, int server) {
                SteamDedicatedNameDirectory.this.read(handle, server);
            }

            @Override
            public void serverFailedToRespond(SteamServerListRequest handle, int server) {
                SteamDedicatedNameDirectory.this.read(handle, server);
            }

            @Override
            public void refreshComplete(SteamServerListRequest handle, Response status) {
                // Only marks the list finished; the future is settled on the next tick rather than
                // inside the Steam callback.
                SteamDedicatedNameDirectory.this.complete = true;
            }
        };
        try {
            // The tag filter asks Steam for servers carrying both the marker and the name tag;
            // read still re-decodes and checks every entry.
            request = browser.requestInternetServerList(
                    480,
                    new SteamMatchmakingKeyValuePair[] {
                            new SteamMatchmakingKeyValuePair("gamedir", "e4steam"),
                            new SteamMatchmakingKeyValuePair("gametagsand",
                                    SteamDedicatedNameProtocol.MARKER + "," + name)
                    },
                    response);
            // A null handle is turned into the same failure path as an exception from Steam.
            if (request == null) throw new IllegalStateException("Named directory unavailable");
        } catch (RuntimeException unavailable) {
            // pending is cleared before cleanup, so read, tick and keepsRuntimeAlive treat the
            // search as over; the caller still gets the failed future.
            pending = null;
            cleanup();
            result.completeExceptionally(new IOException(
                    "Steam не выполнил поиск выделенного адреса.", unavailable));
        }
        return SteamLookupSubscriptions.detached(result);
    }

    private void read(SteamServerListRequest handle, int server) {
        // Late callbacks after the search was settled, closed or marked complete are dropped.
        if (pending == null || complete) return;
        try {
            var details = new SteamMatchmakingGameServerItem();
            if (!browser.getServerDetails(handle, server, details)
                    || details.getAppID() != 480) return;
            // decode throws on malformed tags or on timestamps outside its freshness window; the
            // catch below discards such entries.
            var target = SteamDedicatedNameProtocol.decode(
                    details.getGameTags(), System.currentTimeMillis());
            // Rechecks the decoded name exactly, because the query filter alone is not relied on.
            if (!name.equals(target.name)) return;
            // The 101st match sets overflow and complete, so a name shared by too many servers
            // fails the search instead of growing the list.
            if (found.size() >= 100) {
                overflow = true;
                complete = true;
                return;
            }
            found.add(target);
        } catch (RuntimeException ignored) {
            // A malformed listing cannot be trusted and must not affect others.
        }
    }

    void tick(long now) {
        // Waits until the list is complete or the deadline has passed.
        if (pending == null || (!complete && now < deadline)) return;
        var done = pending;
        // Cleared first so stray callbacks are ignored and keepsRuntimeAlive reports false before
        // the future's dependents run.
        pending = null;
        cleanup();
        if (overflow) {
            done.completeExceptionally(new IOException("Слишком много серверов с этим адресом."));
        } else {
            // Delivers an unmodifiable copy, so the found.clear() below cannot change the list the
            // caller received.
            done.complete(Collections.unmodifiableList(new ArrayList<>(found)));
        }
        found.clear();
    }

    /**
     * Groups candidates by key fingerprint and keeps the newest advertisement for each. It returns
     * null for no match and throws if more than one identity remains or the Minecraft version
     * differs.
     */
    static SteamDedicatedNameProtocol.Target choose(
            List<SteamDedicatedNameProtocol.Target> candidates, String pinned, String minecraft)
            throws IOException {
        Map<String, SteamDedicatedNameProtocol.Target> identities = new LinkedHashMap<>();
        for (var target : candidates) {
            // With a pinned fingerprint, every advertisement signed by another key is skipped.
            if (pinned != null && !pinned.equals(target.fingerprint)) continue;
            var prior = identities.get(target.fingerprint);
            // A newer updated time wins. On a tie the higher endpoint generation wins: with two
            // adverts updated at 5000 with generations 2 and 3, generation 3 is kept.
            if (prior == null || target.updated > prior.updated
                    || (target.updated == prior.updated
                    && target.endpoint.generation() > prior.endpoint.generation())) {
                identities.put(target.fingerprint, target);
            }
        }
        if (identities.isEmpty()) return null;
        // Two distinct keys claiming one name are treated as ambiguous rather than picking one.
        if (identities.size() != 1) {
            throw new IOException("Найдено несколько выделенных серверов с этим именем. "
                    + "Выберите другое имя.");
        }
        var selected = identities.values().iterator().next();
        if (!minecraft.equals(selected.minecraft)) {
            throw new IOException("Для сервера нужен Minecraft " + selected.minecraft);
        }
        return selected;
    }

    /**
     * True while a search still awaits settling, so the caller knows tick must keep running.
     */
    boolean keepsRuntimeAlive() {
        return pending != null;
    }

    /**
     * Null checks make repeated calls harmless; cancel comes before release so the query stops
     * before its handle is freed.
     */
    private void cleanup() {
        if (request != null) {
            browser.cancelQuery(request);
            browser.releaseRequest(request);
            request = null;
        }
        if (response != null) {
            response.dispose();
            response = null;
        }
    }

    @Override
    public void close() {
        var done = pending;
        pending = null;
        cleanup();
        found.clear();
        // The future is failed only after Steam resources are released and state is cleared.
        if (done != null) done.completeExceptionally(new IOException("Поиск закрыт."));
    }
}
