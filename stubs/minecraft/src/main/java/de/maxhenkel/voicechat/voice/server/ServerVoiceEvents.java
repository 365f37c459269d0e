// Stand-in for Simple Voice Chat's ServerVoiceEvents: runs the voice server with the game server and tells joining players its port.
package de.maxhenkel.voicechat.voice.server;

import java.io.IOException;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerVoiceEvents {
    private volatile Server server;

    public void serverStarting(MinecraftServer minecraftServer) {
        try {
            server = new Server();
        } catch (IOException failure) {
            failure.printStackTrace();
        }
    }

    public void serverStopping(MinecraftServer minecraftServer) {
        Server current = server;
        server = null;
        if (current != null) current.close();
    }

    /** Sends the player its voice secret and the voice server's port. */
    public void playerLoggedIn(ServerPlayer player) {
        Server current = server;
        if (current != null) player.connection.send("voice " + current.getPort() + " " + UUID.randomUUID());
    }

    public Server getServer() { return server; }
}
