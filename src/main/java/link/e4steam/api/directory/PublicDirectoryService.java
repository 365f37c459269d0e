package link.e4steam.api.directory;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import link.e4steam.steam.SteamRuntime;

/** Lists the public dedicated servers that advertise themselves on Steam. */
public final class PublicDirectoryService {
    private PublicDirectoryService() {
    }

    /** A server address the caller hands back to the resolver as is (a "ds_..." address). */
    public record OpaqueTargetRef(String value) {
    }

    /** One advertised server; updated is the advertisement's time in epoch milliseconds. */
    public record DedicatedListing(OpaqueTargetRef target, String name, String minecraft,
            String loader, String core, String addon, int wire, int players, int capacity,
            long updated) {
    }

    /**
     * Searches on the Steam thread and completes with up to limit fresh listings (at most 100),
     * or exceptionally when Steam is not running or the directory is unavailable.
     */
    public static CompletableFuture<List<DedicatedListing>> listDedicatedServers(int limit) {
        return SteamRuntime.get().listPublicDedicatedServers(limit);
    }
}
