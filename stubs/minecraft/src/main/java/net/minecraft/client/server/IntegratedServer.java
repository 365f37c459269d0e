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

    public IntegratedServer(LevelStorageSource.LevelStorageAccess storageSource, GameProfile host) {
        super(storageSource, "Server thread");
        this.host = host;
    }

    /** Loads the world and places the host, whose own client plays in this process. */
    @Override protected boolean initServer() {
        setMotd(host.getName() + " - " + storageSource.getLevelId());
        getPlayerList().placeNewPlayer(null, new ServerPlayer(host));
        return true;
    }

    public boolean publishServer(GameType gameType, boolean allowCheats, int port) {
        try {
            int bound = getConnection().startTcpServerListener(null, port);
            setPort(bound);
            setDefaultGameType(gameType);
            getPlayerList().setAllowCheatsForAllPlayers(allowCheats);
            System.out.println("> published on port " + bound);
            return true;
        } catch (IOException failure) {
            return false;
        }
    }

    /** The port stays -1 until the world is published. */
    @Override public boolean isPublished() { return getPort() > -1; }

    @Override public GameProfile getSingleplayerProfile() { return host; }
}
