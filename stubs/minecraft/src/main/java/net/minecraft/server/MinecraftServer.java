// Stand-in for Minecraft's MinecraftServer: a world on its own server thread with players, settings and a login listener.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import de.maxhenkel.voicechat.Voicechat;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConnectionListener;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;

public abstract class MinecraftServer extends BlockableEventLoop implements Runnable {
    protected final LevelStorageSource.LevelStorageAccess storageSource;
    private final Thread serverThread;
    private final ServerConnectionListener connection;
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch stopped = new CountDownLatch(1);
    private PlayerList playerList;
    private CompoundTag levelData;
    private GameType defaultGameType = GameType.SURVIVAL;
    private boolean onlineMode = true;
    private boolean pvp = true;
    /**
     * Nothing sets this, so it stays false on every server here, while Minecraft's dedicated
     * server takes it from server.properties.
     */
    private boolean enforceSecureProfile;
    private String motd = "A Minecraft Server";
    private int port = -1;

    protected MinecraftServer(LevelStorageSource.LevelStorageAccess storageSource, String threadName) {
        this.storageSource = storageSource;
        this.connection = new ServerConnectionListener(this);
        this.serverThread = new Thread(this, threadName);
    }

    /** Starts the server thread and waits until the world is loaded. */
    public void startServer() throws IOException {
        serverThread.start();
        try {
            if (!started.await(30, TimeUnit.SECONDS)) throw new IOException("Server did not start");
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while starting the server", stopped);
        }
        if (!running) throw new IOException("Server failed to start");
    }

    protected abstract boolean initServer() throws IOException;

    @Override public void run() {
        try {
            levelData = storageSource.getDataTag();
            CompoundTag data = levelData.getCompound("Data");
            if (data.contains("GameType")) defaultGameType = GameType.byId(data.getInt("GameType"));
            playerList = new PlayerList(this, 8);
            if (!initServer()) running = false;
            else Voicechat.SERVER.serverStarting(this);
        } catch (IOException | RuntimeException failure) {
            failure.printStackTrace();
            running = false;
        }
        started.countDown();
        runTicks(this::tickServer);
        stopServer();
    }

    protected void tickServer() {
        connection.tick();
    }

    /** Saves level.dat (with the host's Player), every player file, and releases session.lock. */
    protected void stopServer() {
        try {
            Voicechat.SERVER.serverStopping(this);
            connection.stop();
            if (playerList != null) {
                saveAll();
                playerList.removeAll();
            }
        } catch (IOException | RuntimeException failure) {
            failure.printStackTrace();
        } finally {
            try { storageSource.close(); }
            catch (IOException failure) { failure.printStackTrace(); }
            stopped.countDown();
        }
    }

    public void saveAll() throws IOException {
        playerList.saveAll();
        CompoundTag data = levelData.getCompound("Data");
        data.putString("LevelName", storageSource.getLevelId());
        data.putLong("LastPlayed", System.currentTimeMillis());
        data.putInt("GameType", defaultGameType.getId());
        GameProfile host = getSingleplayerProfile();
        ServerPlayer owner = host == null ? null : playerList.getPlayer(host.getId());
        if (owner != null) data.put("Player", PlayerList.playerTag(owner.getUUID()));
        levelData.put("Data", data);
        storageSource.saveDataTag(levelData);
    }

    /** Stops the server thread and, called from another thread, returns once the world is saved and closed. */
    public void halt() {
        // The wait here lasts at most 30 seconds and happens only off the server thread, while
        // Minecraft's halt takes a flag and, when set, joins the server thread without a limit.
        running = false;
        if (!isSameThread()) {
            try { stopped.await(30, TimeUnit.SECONDS); }
            catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
        }
    }

    public boolean isRunning() { return running; }

    @Override protected Thread getRunningThread() { return serverThread; }

    public Path getWorldPath(LevelResource resource) {
        return storageSource.getLevelPath(resource);
    }

    public PlayerList getPlayerList() { return playerList; }

    public ServerConnectionListener getConnection() { return connection; }

    public boolean usesAuthentication() { return onlineMode; }

    public void setUsesAuthentication(boolean onlineMode) { this.onlineMode = onlineMode; }

    public boolean enforceSecureProfile() { return enforceSecureProfile; }

    /**
     * Nothing here reads the stored value, while Minecraft exposes it through isPvpAllowed and
     * checks it when players attack each other.
     */
    public void setPvpAllowed(boolean pvp) { this.pvp = pvp; }

    public void setDefaultGameType(GameType gameType) { this.defaultGameType = gameType; }

    public String getMotd() { return motd; }

    public void setMotd(String motd) { this.motd = motd; }

    public int getPort() { return port; }

    public void setPort(int port) { this.port = port; }

    public int getMaxPlayers() { return playerList.getMaxPlayers(); }

    public int getPlayerCount() { return playerList.getPlayerCount(); }

    public GameProfile getSingleplayerProfile() { return null; }

    public boolean isSingleplayer() { return getSingleplayerProfile() != null; }

    public boolean isSingleplayerOwner(GameProfile profile) {
        return getSingleplayerProfile() != null && profile.getName().equalsIgnoreCase(getSingleplayerProfile().getName());
    }

    public abstract boolean isPublished();
}
