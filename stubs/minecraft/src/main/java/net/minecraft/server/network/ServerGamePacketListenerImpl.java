// Stand-in for Minecraft's ServerGamePacketListenerImpl: a joined player's side of its connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;

public class ServerGamePacketListenerImpl {
    /** Null for the host's own client, which plays in the same process. */
    public final Connection connection;

    public ServerGamePacketListenerImpl(Connection connection) {
        this.connection = connection;
    }

    public void send(String packet) {
        if (connection != null) connection.send(packet);
    }
}
