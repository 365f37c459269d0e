// Stand-in for Minecraft's client: the 20-per-second tick loop, the current screen, the open world or joined server.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;

import de.maxhenkel.voicechat.Voicechat;
import de.maxhenkel.voicechat.voice.client.ClientVoicechat;
import de.maxhenkel.voicechat.voice.server.Server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;

public class Minecraft extends BlockableEventLoop {
    public static final int WIDTH = 854;
    public static final int HEIGHT = 480;
    private static Minecraft instance;
    public final File gameDirectory;
    public final Font font = new Font();
    public volatile Screen screen;
    public LocalPlayer player;
    private final User user;
    private final LevelStorageSource levelSource;
    private final Thread gameThread = Thread.currentThread();
    private volatile IntegratedServer singleplayerServer;
    private ClientPacketListener connection;

    public Minecraft(File gameDirectory, User user) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.user = user;
        this.levelSource = new LevelStorageSource(gameDirectory.toPath().resolve("saves"));
    }

    public static Minecraft getInstance() { return instance; }

    /** The game loop: queued tasks, then tick(), 20 times a second until stop(). */
    public void run() {
        runTicks(this::tick);
        disconnect(null);
    }

    /** The client tick, where mods hook in. */
    public void tick() {}

    public void stop() { running = false; }

    @Override protected Thread getRunningThread() { return gameThread; }

    /** Shows the screen (after init); null closes it, or shows the title screen when no world is open. */
    public void setScreen(Screen screen) {
        if (screen == null && this.player == null) screen = new TitleScreen();
        this.screen = screen;
        if (screen != null) screen.init(this, WIDTH, HEIGHT);
    }

    public User getUser() { return user; }

    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }

    public boolean hasSingleplayerServer() { return singleplayerServer != null; }

    /** The joined server's connection; null in a singleplayer world and on the title screen. */
    public ClientPacketListener getConnection() { return connection; }

    public WorldOpenFlows createWorldOpenFlows() { return new WorldOpenFlows(this, levelSource); }

    /** Opens a saved world on a new integrated server and joins it as the host. */
    public void doWorldLoad(String levelId, Screen lastScreen) {
        disconnect(null);
        GameProfile profile = new GameProfile(user.getProfileId(), user.getName());
        try {
            LevelStorageSource.LevelStorageAccess access = levelSource.createAccess(levelId);
            if (!Files.isRegularFile(access.getLevelPath(LevelResource.LEVEL_DATA_FILE))) {
                access.close();
                throw new IOException("no level.dat in " + levelId);
            }
            IntegratedServer server = new IntegratedServer(access, profile);
            server.startServer();
            singleplayerServer = server;
            player = new LocalPlayer(profile);
            Server voice = Voicechat.SERVER.getServer();
            if (voice != null) ClientPacketListener.connectVoice("127.0.0.1", voice.getPort(), UUID.randomUUID());
            setScreen(null);
            System.out.println("> world opened " + levelId);
        } catch (IOException failure) {
            System.out.println("> world failed " + levelId + ": " + failure.getMessage());
            setScreen(lastScreen);
        }
    }

    /** Called on this thread once a server accepted the login. */
    public void joinServer(ClientPacketListener listener) {
        connection = listener;
        player = new LocalPlayer(listener.getLocalGameProfile());
        setScreen(null);
        System.out.println("> connected as " + player.getScoreboardName() + " " + player.getUUID());
    }

    public void disconnect() {
        disconnect(new TitleScreen());
    }

    /** Leaves the world or server; an integrated server saves and closes its world before this returns. */
    public void disconnect(Screen nextScreen) {
        ClientPacketListener listener = connection;
        IntegratedServer server = singleplayerServer;
        connection = null;
        player = null;
        singleplayerServer = null;
        ClientVoicechat.disconnect();
        if (listener != null) listener.close();
        if (server != null) {
            server.halt();
            System.out.println("> world closed " + server.getWorldPath(LevelResource.ROOT).normalize().getFileName());
        }
        if (nextScreen != null || screen != null) setScreen(nextScreen);
    }
}
