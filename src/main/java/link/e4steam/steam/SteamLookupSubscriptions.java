package link.e4steam.steam;

import java.util.concurrent.CompletableFuture;

/** Lets several callers wait on one running Steam lookup without being able to end it for the others. */
final class SteamLookupSubscriptions {
    private SteamLookupSubscriptions() {
    }

    /**
     * A running lookup for the same name is shared: the caller gets its own view of it. Returns null
     * when a new lookup must start.
     */
    static <T> CompletableFuture<T> existing(String wanted, String running, CompletableFuture<T> pending) {
        if (pending == null || pending.isDone() || !wanted.equals(running)) return null;
        return detached(pending);
    }

    /** A view that completes with the lookup; completing or cancelling the view leaves the lookup alone. */
    static <T> CompletableFuture<T> detached(CompletableFuture<T> lookup) {
        return lookup.copy();
    }
}
