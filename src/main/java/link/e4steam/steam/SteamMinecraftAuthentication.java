package link.e4steam.steam;

import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which Steam peer stands behind each bridged connection, by the server-side remote address of the
 * bridge's socket (the address the Minecraft server sees).
 */
public final class SteamMinecraftAuthentication {
    private record Peer(long steamId, boolean usesMinecraftSession) {
    }

    private static final Map<SocketAddress, Peer> PEERS = new ConcurrentHashMap<>();

    private SteamMinecraftAuthentication() {
    }

    /** Registered before the bridge's socket connects, so the login never sees it unknown. */
    static void register(SocketAddress serverSideRemoteAddress, long peer, boolean usesMinecraftSession) {
        PEERS.put(serverSideRemoteAddress, new Peer(peer, usesMinecraftSession));
    }

    static void unregister(SocketAddress serverSideRemoteAddress) {
        PEERS.remove(serverSideRemoteAddress);
    }

    /** The Steam id of the peer behind a bridged socket, 0 for any other socket. */
    public static long authenticatedPeer(SocketAddress address) {
        Peer peer = address == null ? null : PEERS.get(address);
        return peer == null ? 0 : peer.steamId();
    }

    /** Whether the peer's login runs Minecraft's session check; false for sockets that are not bridges. */
    public static boolean usesMinecraftSession(SocketAddress address) {
        Peer peer = address == null ? null : PEERS.get(address);
        return peer != null && peer.usesMinecraftSession();
    }

    public static boolean rejectUntrustedDedicatedIngress(SocketAddress address) {
        return SteamDedicatedRuntime.rejectsUntrustedIngress(address);
    }
}
