package link.e4steam.steam;

import java.io.IOException;
import java.net.InetSocketAddress;

/** Joins a user's hosted world: a loopback port that Minecraft connects to, relayed to the host. */
public final class SteamClientBridge {
    private SteamClientBridge() {
    }

    /**
     * Asks the host first, so a Steam ID that hosts nothing, or a world that does not admit this
     * player, fails here with the reason.
     */
    public static InetSocketAddress open(SteamAddress address) throws IOException {
        SteamRuntime runtime = SteamRuntime.get();
        runtime.requireHost(address.steamId());
        return runtime.openBridge(address.steamId());
    }
}
