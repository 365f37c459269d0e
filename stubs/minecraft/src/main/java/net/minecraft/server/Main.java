// Stand-in for Minecraft's dedicated server main: starts the server, calls the mods' entrypoints and runs a console on stdin.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.launch.StandInLauncher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;

/**
 * The world is DIR/world. Startup prints "> listening on port N" then "> ready". Console:
 * "players" prints "> player NAME UUID" each, then "> players N"; "stop" saves, closes the
 * world and exits after "> stopped". Events: "> joined NAME UUID", "> left NAME UUID".
 */
public class Main {
    public static void main(String[] args) throws IOException {
        Path gameDir = Path.of(StandInLauncher.option(args, "--gameDir", ".")).toAbsolutePath();
        int port = Integer.parseInt(StandInLauncher.option(args, "--port", "25565"));
        boolean onlineMode = Boolean.parseBoolean(StandInLauncher.option(args, "--online-mode", "true"));
        LevelStorageSource.LevelStorageAccess access = new LevelStorageSource(gameDir).createAccess("world");
        if (!access.getLevelPath(LevelResource.LEVEL_DATA_FILE).toFile().isFile()) {
            CompoundTag data = new CompoundTag();
            data.putString("LevelName", "world");
            data.putLong("LastPlayed", System.currentTimeMillis());
            CompoundTag root = new CompoundTag();
            root.put("Data", data);
            access.saveDataTag(root);
        }
        DedicatedServer server = new DedicatedServer(access, port, onlineMode);
        StandInLauncher.setGameInstance(server);
        for (DedicatedServerModInitializer initializer : FabricLoader.getInstance().getEntrypoints("server", DedicatedServerModInitializer.class))
            initializer.onInitializeServer();
        server.startServer();
        System.out.println("> listening on port " + server.getPort());
        System.out.println("> ready");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            String command = line.trim();
            if (command.equals("stop")) {
                server.halt();
                System.out.println("> stopped");
                System.exit(0);
            } else if (command.equals("players")) {
                server.execute(() -> printPlayers(server));
            } else if (!command.isEmpty()) {
                System.out.println("> unknown command " + command);
            }
        }
        while (server.isRunning()) {
            try { Thread.sleep(1000); }
            catch (InterruptedException stop) { break; }
        }
    }

    /** On the server's thread: "> player NAME UUID" each, then "> players N". */
    public static void printPlayers(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers())
            System.out.println("> player " + player.getScoreboardName() + " " + player.getUUID());
        System.out.println("> players " + server.getPlayerList().getPlayerCount());
    }
}
