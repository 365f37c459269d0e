// Stand-in for Minecraft's ServerStatusPinger: asks a server for its MOTD and player count.
package net.minecraft.client.multiplayer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Optional;

import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.multiplayer.resolver.ResolvedServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerNameResolver;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

public class ServerStatusPinger {
    /** Fills data.motd and data.status ("PLAYERS/MAX"); on failure motd holds the reason and status is empty. */
    public void pingServer(ServerData data) {
        // The whole exchange runs on the calling thread, so this returns only after the reply or a
        // failure. Minecraft's pinger returns at once and fills the fields later from network
        // callbacks.
        ServerAddress address = ServerAddress.parseString(data.ip);
        Optional<InetSocketAddress> resolved = ServerNameResolver.DEFAULT.resolveAddress(address)
                .map(ResolvedServerAddress::asInetSocketAddress);
        if (resolved.isEmpty()) {
            onPingFailed(ConnectScreen.UNKNOWN_HOST_MESSAGE, data);
            return;
        }
        Connection connection = null;
        try {
            connection = Connection.connectToServer(resolved.get());
            connection.send("status");
            String reply = connection.receive();
            if (reply == null || !reply.startsWith("status ")) throw new IOException("no status");
            String[] status = reply.substring("status ".length()).split("\t");
            data.motd = Component.literal(status[0]);
            data.status = Component.literal(status[1] + "/" + status[2]);
        } catch (IOException | RuntimeException failure) {
            onPingFailed(Component.translatable("multiplayer.status.cannot_connect"), data);
        } finally {
            if (connection != null) connection.disconnect(Component.translatable("disconnect.closed"));
        }
    }

    private void onPingFailed(Component reason, ServerData data) {
        data.motd = reason;
        data.status = Component.literal("");
    }
}
