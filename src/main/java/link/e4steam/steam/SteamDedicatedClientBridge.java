package link.e4steam.steam;

import java.io.IOException;
import java.net.InetSocketAddress;

/** Joins a dedicated server by its "ds_..." address. */
public final class SteamDedicatedClientBridge {
    private SteamDedicatedClientBridge() {
    }

    /** A loopback port whose connections are relayed over Steam to the game server. */
    public static InetSocketAddress open(SteamDedicatedAddress address) throws IOException {
        return SteamRuntime.get().openBridge(address.steamId());
    }
}
