package link.e4steam.steam;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Why a named address failed to open, kept per connect screen until that screen shows its failure.
 * Weak keys, so a reason never read goes with its screen.
 */
public final class SteamNamedConnectionFailure {
    private static final Map<Object, String> REASONS = new WeakHashMap<>();

    private SteamNamedConnectionFailure() {
    }

    public static synchronized void remember(Object connectScreen, String reason) {
        if (connectScreen != null && reason != null) REASONS.put(connectScreen, reason);
    }

    /** The reason remembered for this screen, or null; it is handed out once. */
    public static synchronized String take(Object connectScreen) {
        return REASONS.remove(connectScreen);
    }
}
