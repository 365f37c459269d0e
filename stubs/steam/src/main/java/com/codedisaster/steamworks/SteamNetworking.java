// Stands in for Steam (steamworks4j 1.9.0 backed by a loopback relay, see stub.steam.SteamRelay).
package com.codedisaster.steamworks;

import java.nio.ByteBuffer;

import stub.steam.RelayConnection;

/**
 * P2P packets through the relay, per channel. The first packet from a peer without a session
 * raises onP2PSessionRequest and waits until the session is accepted; sending to a peer accepts
 * its session too. Buffers must be direct; their position and limit are left as they are.
 */
public class SteamNetworking extends SteamInterface {
    public enum P2PSend {
        Reliable
    }

    public enum P2PSessionError {
        DestinationNotLoggedIn,
        Timeout
    }

    private final boolean isServer;

    public SteamNetworking(SteamNetworkingCallback callback) {
        this(false, RelayConnection.register(false, callback));
    }

    SteamNetworking(boolean isServer, long callback) {
        super(callback);
        this.isServer = isServer;
    }

    /** Reliable packets carry at most 1 MB, as in Steam. */
    public boolean sendP2PPacket(SteamID steamIDRemote, ByteBuffer data, P2PSend sendType, int channel)
            throws SteamException {
        if (!data.isDirect()) throw new SteamException("Direct buffer required!");
        RelayConnection connection = RelayConnection.get(isServer);
        if (connection == null || data.remaining() > 1024 * 1024) return false;
        byte[] bytes = new byte[data.remaining()];
        data.duplicate().get(bytes);
        return connection.sendPacket(steamIDRemote.handle, channel, bytes);
    }

    public boolean isP2PPacketAvailable(int channel, int[] msgSize) {
        RelayConnection connection = RelayConnection.get(isServer);
        RelayConnection.Packet packet = connection == null ? null : connection.peek(channel);
        if (packet == null) return false;
        msgSize[0] = packet.data.length;
        return true;
    }

    /** Copies the next packet to the buffer's position, cut to what remains; returns its length. */
    public int readP2PPacket(SteamID steamIDRemote, ByteBuffer dest, int channel) throws SteamException {
        if (!dest.isDirect()) throw new SteamException("Direct buffer required!");
        RelayConnection connection = RelayConnection.get(isServer);
        RelayConnection.Packet packet = connection == null ? null : connection.poll(channel);
        if (packet == null) return 0;
        int length = Math.min(packet.data.length, dest.remaining());
        dest.duplicate().put(packet.data, 0, length);
        steamIDRemote.handle = packet.from;
        return length;
    }

    public boolean acceptP2PSessionWithUser(SteamID steamIDRemote) {
        RelayConnection connection = RelayConnection.get(isServer);
        if (connection == null) return false;
        connection.accept(steamIDRemote.handle);
        return true;
    }
}
