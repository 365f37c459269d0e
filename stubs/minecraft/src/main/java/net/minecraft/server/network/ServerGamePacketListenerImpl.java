// Stand-in for Minecraft's ServerGamePacketListenerImpl: a joined player's side of its connection.
package net.minecraft.server.network;

import java.net.SocketAddress;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    /** Null for the host's own client, which plays in the same process. */
    public final Connection connection;
    private final MinecraftServer server;
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.connection = connection;
        this.player = player;
    }

    public void send(String packet) {
        if (connection != null) connection.send(packet);
    }

    public SocketAddress getRemoteAddress() {
        return connection == null ? null : connection.getRemoteAddress();
    }

    public void disconnect(Component reason) {
        if (connection != null) connection.disconnect(reason);
        server.execute(() -> server.getPlayerList().remove(player));
    }
}
