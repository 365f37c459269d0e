// Stand-in for Minecraft's IntegratedServer: the singleplayer world's server, which the host can publish to the LAN.
package net.minecraft.client.server;

import com.mojang.authlib.GameProfile;

import java.io.IOException;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelStorageSource;

public class IntegratedServer extends MinecraftServer {
    private final GameProfile host;
    private int publishedPort = -1;

    public IntegratedServer(LevelStorageSource.LevelStorageAccess storageSource, GameProfile host) {
        super(storageSource, "Server thread");
        this.host = host;
    }

    /** Loads the world and places the host, whose own client plays in this process. */
    @Override protected boolean initServer() {
        setUsesAuthentication(true);
        setPvpAllowed(true);
        setMotd(host.getName() + " - " + storageSource.getLevelId());
        getPlayerList().placeNewPlayer(null, new ServerPlayer(this, host));
        return true;
    }

    public boolean publishServer(GameType gameType, boolean allowCheats, int port) {
        try {
            int bound = getConnection().startTcpServerListener(null, port);
            this.publishedPort = bound;
            setPort(bound);
            if (gameType != null) setDefaultGameType(gameType);
            getPlayerList().setAllowCheatsForAllPlayers(allowCheats);
            System.out.println("> published on port " + bound);
            return true;
        } catch (IOException failure) {
            return false;
        }
    }

    @Override public boolean isPublished() { return publishedPort > -1; }

    @Override public GameProfile getSingleplayerProfile() { return host; }

    @Override public boolean isDedicatedServer() { return false; }
}
