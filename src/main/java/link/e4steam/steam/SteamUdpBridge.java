package link.e4steam.steam;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Map;

/**
 * Relays one voice-chat UDP conversation over Steam. On a joining client it is a loopback port the
 * voice client sends to, and replies go back to wherever the last datagram came from. On a host it
 * is one loopback socket per Steam peer that talks to the local voice server, so the server sees
 * each peer at its own address.
 */
final class SteamUdpBridge {
    /**
     * A UDP datagram never carries more than 65507 bytes of payload.
     */
    private static final int MAX_DATAGRAM = 65_507;

    final long peer;
    private final SteamBridgeRuntime runtime;
    private final DatagramSocket socket;
    private final boolean hosting;
    private volatile SocketAddress local;

    private SteamUdpBridge(SteamBridgeRuntime runtime, long peer, SocketAddress voiceServer) throws IOException {
        this.runtime = runtime;
        this.peer = peer;
        this.hosting = voiceServer != null;
        this.local = voiceServer;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        Thread reader = new Thread(this::read, "e4steam-voice-" + Long.toUnsignedString(peer));
        reader.setDaemon(true);
        reader.start();
    }

    /** The loopback port a voice client on this machine sends to, relayed to the host. */
    static SteamUdpBridge client(SteamBridgeRuntime runtime, long host) throws IOException {
        return new SteamUdpBridge(runtime, host, null);
    }

    /**
     * Host side: hands a peer's datagram to the voice server listening on this machine's port,
     * through the peer's relay in relays, opened on first use.
     */
    static void relay(Map<Long, SteamUdpBridge> relays, SteamBridgeRuntime runtime, long peer, int voicePort,
            byte[] datagram) {
        SteamUdpBridge relay = relays.get(peer);
        try {
            if (relay == null || relay.closed()) {
                relay = new SteamUdpBridge(runtime, peer, new InetSocketAddress(InetAddress.getLoopbackAddress(), voicePort));
                relays.put(peer, relay);
            }
        } catch (IOException unavailable) {
            return;
        }
        relay.deliver(datagram);
    }

    InetSocketAddress address() {
        return (InetSocketAddress) socket.getLocalSocketAddress();
    }

    boolean closed() {
        return socket.isClosed();
    }

    /**
     * A datagram from Steam. A client drops replies until its voice client has sent something, as
     * there is nowhere to deliver them yet.
     */
    void deliver(byte[] datagram) {
        SocketAddress target = local;
        if (target == null || datagram.length > MAX_DATAGRAM) return;
        try {
            socket.send(new DatagramPacket(datagram, datagram.length, target));
        } catch (IOException dropped) {
            // UDP may lose datagrams; voice chat copes with that.
        }
    }

    private void read() {
        byte[] buffer = new byte[MAX_DATAGRAM];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException closed) {
                return;
            }
            // The socket is bound to loopback, so only this machine reaches it. A host relays only
            // its voice server's datagrams; a client follows its voice client's address.
            if (!hosting) local = packet.getSocketAddress();
            else if (!packet.getSocketAddress().equals(local)) continue;
            runtime.sendDatagram(this, Arrays.copyOf(buffer, packet.getLength()));
        }
    }

    void close() {
        socket.close();
    }
}
