package link.e4steam.steam;

import java.util.function.Supplier;

/** Marks the resolves a server status ping makes, so they can be told from real connections. */
public final class SteamResolverContext {
    private static final ThreadLocal<Boolean> PROBE = ThreadLocal.withInitial(() -> false);

    private SteamResolverContext() {
    }

    public static <T> T statusProbe(Supplier<T> resolve) {
        boolean outer = PROBE.get();
        PROBE.set(true);
        try {
            return resolve.get();
        } finally {
            PROBE.set(outer);
        }
    }

    public static boolean isStatusProbe() {
        return PROBE.get();
    }
}
