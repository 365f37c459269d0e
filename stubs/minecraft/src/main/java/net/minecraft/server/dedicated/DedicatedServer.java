// Stand-in for Minecraft's DedicatedServer: a headless server that listens on its port from the start.
package net.minecraft.server.dedicated;

import java.io.IOException;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelStorageSource;

public class DedicatedServer extends MinecraftServer {
    private final int requestedPort;
    private final boolean onlineMode;

    public DedicatedServer(LevelStorageSource.LevelStorageAccess storageSource, int port, boolean onlineMode) {
        super(storageSource, "Server thread");
        this.requestedPort = port;
        this.onlineMode = onlineMode;
    }

    @Override protected boolean initServer() throws IOException {
        setUsesAuthentication(onlineMode);
        // Fixed at 20 here, while Minecraft's dedicated server takes max-players from
        // server.properties.
        getPlayerList().setMaxPlayers(20);
        setPort(getConnection().startTcpServerListener(null, requestedPort));
        return true;
    }

    @Override public boolean isPublished() { return true; }
}
