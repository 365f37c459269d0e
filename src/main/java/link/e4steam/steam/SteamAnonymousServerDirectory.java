/*
 * Runs one anonymous Steam internet server-list query at a time, for app ID 480 servers tagged
 * with gamedir "e4steam", and turns each server's game tags into a directory listing. search
 * starts the query and hands back a future, and Steam callbacks feed found, which collects the
 * decoded listings. Only tick completes the future: once the refresh ends, the limit is reached or
 * 20 seconds pass. close cancels the query and fails the pending future; all of these methods
 * share the fields below.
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

import link.e4steam.api.directory.PublicDirectoryService;

/** Stateful, cancellable anonymous GameServer query. */
final class SteamAnonymousServerDirectory implements AutoCloseable {
    private final SteamMatchmakingServers browser = new SteamMatchmakingServers();
    private final Map<String, PublicDirectoryService.DedicatedListing> results = new LinkedHashMap<>();
    private SteamServerListRequest request;
    private SteamMatchmakingServerListResponse response;
    private CompletableFuture<List<PublicDirectoryService.DedicatedListing>> pending;
    private long deadline;
    private int limit;
    private boolean complete;

    /**
     * While a query is pending, a call returns the same future and ignores requestedLimit. The
     * limit is clamped to 1..100, so 0 becomes 1 and 500 becomes 100.
     */
    CompletableFuture<List<PublicDirectoryService.DedicatedListing>> search(int requestedLimit) {
        if (pending != null) {
            return pending;
        }
        limit = Math.max(1, Math.min(100, requestedLimit));
        results.clear();
        complete = false;
        pending = new CompletableFuture<>();
        CompletableFuture<List<PublicDirectoryService.DedicatedListing>> result = pending;
        deadline = System.currentTimeMillis() + 20_000L;
        response = new SteamMatchmakingServerListResponse() {
            @Override public void serverResponded(SteamServerListRequest handle, int index) {
                found(handle, index);
            }

            // A server that failed to respond also goes through found, which drops it when no
            // details or another app ID come back.
            @Override public void serverFailedToRespond(SteamServerListRequest handle, int index) {
                found(handle, index);
            }

            @Override public void refreshComplete(SteamServerListRequest handle, Response status) {
                complete = true;
            }
        };
        try {
            request = browser.requestInternetServerList(480,
                    new SteamMatchmakingKeyValuePair[] {
                            new SteamMatchmakingKeyValuePair("gamedir", "e4steam")
                    }, response);
            if (request == null) {
                throw new IllegalStateException("Steam rejected GameServer search");
            }
        } catch (RuntimeException failure) {
            result.completeExceptionally(new IOException("Anonymous Steam directory unavailable",
                    failure));
            cleanup();
            pending = null;
        }
        return result;
    }

    private void found(SteamServerListRequest handle, int index) {
        if (pending == null || complete || results.size() >= limit) {
            return;
        }
        try {
            SteamMatchmakingGameServerItem item = new SteamMatchmakingGameServerItem();
            if (!browser.getServerDetails(handle, index, item) || item.getAppID() != 480) {
                return;
            }
            PublicDirectoryService.DedicatedListing listing =
                    SteamDedicatedAdvertisement.decode(item.getGameTags(), System.currentTimeMillis());
            // Listings are keyed by target, so a server reported twice replaces its earlier entry
            // and counts once toward the limit. Tags that fail to decode throw and are skipped
            // below.
            results.put(listing.target().value(), listing);
            if (results.size() >= limit) {
                complete = true;
            }
        } catch (RuntimeException ignored) {
            // Public GameServers advertise many non-link applications.
        }
    }

    void tick(long nowMillis) {
        // pending is cleared before the future completes, so code that reacts to it can start a
        // new search right away.
        if (pending == null || (!complete && nowMillis < deadline)) {
            return;
        }
        CompletableFuture<List<PublicDirectoryService.DedicatedListing>> done = pending;
        pending = null;
        List<PublicDirectoryService.DedicatedListing> snapshot =
                new ArrayList<>(results.values());
        cleanup();
        results.clear();
        done.complete(Collections.unmodifiableList(snapshot));
    }

    /**
     * True while a search is waiting for tick, so the Steam callback runtime must keep running.
     */
    boolean keepsRuntimeAlive() {
        return pending != null;
    }

    /**
     * The query is cancelled before its handle is released. Both fields are then nulled, so a
     * second cleanup does nothing.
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
        CompletableFuture<List<PublicDirectoryService.DedicatedListing>> done = pending;
        pending = null;
        cleanup();
        results.clear();
        if (done != null) {
            done.completeExceptionally(new IOException("Steam directory closed"));
        }
    }
}
