// Stand-in for Minecraft's client main: starts the game, calls the mods' entrypoints and runs a console on stdin.
package net.minecraft.client.main;

import de.maxhenkel.voicechat.voice.client.ClientVoicechat;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.launch.StandInLauncher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerStatusPinger;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.UUIDUtil;
import net.minecraft.world.level.GameType;

/**
 * Console commands (stdin, one per line) and their replies, each reply line starting with "> ":
 * <pre>
 * world NAME      creates saves/NAME (level.dat with the local player) if missing and opens it:
 *                 "> world opened NAME" or "> world failed NAME: REASON"
 * lan             opens the pause screen and presses its Open to LAN button: "> screen CLASS: TITLE"
 * connect ADDRESS "> connecting to IP:PORT", then "> connected as NAME UUID"
 *                 or "> connect failed: REASON"; later "> disconnected: REASON" if the server drops us
 * ping ADDRESS    "> ping ADDRESS: MOTD | PLAYERS/MAX" ("> ping ADDRESS: REASON | " on failure)
 * screen          renders the current screen: "> screen CLASS: TITLE" (or "> screen none"), then each
 *                 drawn "> fill X1 Y1 X2 Y2 #AARRGGBB" and "> text STRING", each
 *                 "> button LABEL [active]" or "> button LABEL [inactive]", then "> end screen"
 * press LABEL     presses the current screen's button with that label: "> pressed LABEL",
 *                 "> inactive LABEL" or "> no button LABEL"
 * pause           opens the pause screen: "> screen PauseScreen: TITLE"
 * disconnect      leaves the world (saving it) or the server: "> world closed NAME" then "> disconnected"
 * voice           one datagram to the voice server: "> voice echo HOST:PORT", "> voice wrong echo HOST:PORT",
 *                 "> voice timeout HOST:PORT", "> voice failed HOST:PORT REASON" or "> voice not connected";
 *                 "> voice ready" is printed when a world or server told the client its voice port
 * players         the open world's players: "> player NAME UUID" each, then "> players N"
 * quit            leaves and exits: "> bye"
 * </pre>
 * Events: "> joined NAME UUID" and "> left NAME UUID" (on the integrated server),
 * "> published on port N". At startup (after the mods' entrypoints): "> ready".
 */
public class Main {
    public static void main(String[] args) throws IOException {
        File gameDirectory = new File(StandInLauncher.option(args, "--gameDir", ".")).getAbsoluteFile();
        String username = StandInLauncher.option(args, "--username", "Player");
        Files.createDirectories(gameDirectory.toPath());
        Thread.currentThread().setName("Render thread");
        Minecraft minecraft = new Minecraft(gameDirectory, new User(username, UUIDUtil.createOfflinePlayerUUID(username),
                User.Type.valueOf(StandInLauncher.option(args, "--userType", "legacy").toUpperCase(Locale.ROOT))));
        for (ClientModInitializer initializer : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class))
            initializer.onInitializeClient();
        minecraft.setScreen(new TitleScreen());
        Thread console = new Thread(() -> {
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line = input.readLine(); line != null; line = input.readLine()) {
                    String command = line.trim();
                    if (!command.isEmpty()) minecraft.execute(() -> command(minecraft, command));
                }
            } catch (IOException closed) {
                // No more console input; the game keeps running.
            }
        }, "Console");
        console.setDaemon(true);
        console.start();
        System.out.println("> ready");
        minecraft.run();
        System.out.println("> bye");
        System.exit(0);
    }

    static void command(Minecraft minecraft, String line) {
        String[] parts = line.split(" ", 2);
        String argument = parts.length > 1 ? parts[1].trim() : "";
        try {
            switch (parts[0]) {
                case "world" -> {
                    if (Files.isDirectory(minecraft.gameDirectory.toPath().resolve("saves").resolve(argument)))
                        minecraft.createWorldOpenFlows().loadLevel(new TitleScreen(), argument);
                    else minecraft.createWorldOpenFlows().createFreshLevel(argument, GameType.SURVIVAL, new TitleScreen());
                }
                case "lan" -> {
                    minecraft.setScreen(new PauseScreen());
                    press(minecraft, net.minecraft.network.chat.Component.translatable("menu.shareToLan").getString());
                    printTitle(minecraft.screen);
                }
                case "connect" -> ConnectScreen.startConnecting(new TitleScreen(), minecraft, ServerAddress.parseString(argument));
                case "ping" -> background(() -> {
                    ServerData data = new ServerData(argument);
                    new ServerStatusPinger().pingServer(data);
                    System.out.println("> ping " + argument + ": " + data.motd.getString() + " | " + data.status.getString());
                });
                case "screen" -> screen(minecraft);
                case "press" -> press(minecraft, argument);
                case "pause" -> {
                    minecraft.setScreen(new PauseScreen());
                    printTitle(minecraft.screen);
                }
                case "disconnect" -> {
                    minecraft.disconnect(new TitleScreen());
                    System.out.println("> disconnected");
                }
                case "voice" -> background(ClientVoicechat::ping);
                case "players" -> {
                    IntegratedServer server = minecraft.getSingleplayerServer();
                    if (server == null) System.out.println("> players 0");
                    else server.execute(() -> net.minecraft.server.Main.printPlayers(server));
                }
                case "quit" -> minecraft.stop();
                default -> System.out.println("> unknown command " + parts[0]);
            }
        } catch (RuntimeException failure) {
            System.out.println("> error " + failure);
            failure.printStackTrace();
        }
    }

    private static void background(Runnable task) {
        Thread thread = new Thread(task, "Console task");
        thread.setDaemon(true);
        thread.start();
    }

    private static void printTitle(Screen screen) {
        System.out.println(screen == null ? "> screen none" : "> screen " + screen.getClass().getSimpleName() + ": " + screen.getTitle().getString());
    }

    private static void screen(Minecraft minecraft) {
        Screen screen = minecraft.screen;
        printTitle(screen);
        if (screen != null) {
            GuiGraphics graphics = new GuiGraphics();
            screen.render(graphics, 0, 0, 0f);
            for (String drawn : graphics.drawn()) System.out.println("> " + drawn);
            for (GuiEventListener child : screen.children())
                if (child instanceof AbstractWidget widget && widget.visible)
                    System.out.println("> button " + widget.getMessage().getString() + (widget.active ? " [active]" : " [inactive]"));
        }
        System.out.println("> end screen");
    }

    private static void press(Minecraft minecraft, String label) {
        Screen screen = minecraft.screen;
        if (screen != null) for (GuiEventListener child : screen.children()) {
            if (child instanceof Button button && button.visible && button.getMessage().getString().equals(label)) {
                if (!button.active) {
                    System.out.println("> inactive " + label);
                    return;
                }
                System.out.println("> pressed " + label);
                button.onPress();
                return;
            }
        }
        System.out.println("> no button " + label);
    }
}
