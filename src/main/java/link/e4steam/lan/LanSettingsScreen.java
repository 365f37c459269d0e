/*
 * Stands in for the open-to-LAN screen: it picks the game mode and cheats, toggles the saved Steam
 * hosting option, and publishes the integrated world. The picks live in fields and are copied into
 * LanSettings.current() on every change. rebuild reopens the same screen so init makes the buttons
 * again with fresh labels. start hops to the server thread to apply the settings and publish, then
 * back to the client thread to start the Steam session and choose the next screen.
 */
package link.e4steam.lan;

import java.util.Locale;

import link.e4steam.Config;
import link.e4steam.E4steamClient;
import link.e4steam.MinecraftUiCompat;
import link.e4steam.Mirror;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;

/**
 * This version's open-to-LAN screen. Start applies the chosen settings, publishes the world and
 * starts its Steam session.
 */
public final class LanSettingsScreen extends Screen {
    /**
     * The array order is the cycle order. Each name is also the suffix of the selectWorld.gameMode
     * translation key and a name that GameType.byName accepts.
     */
    private static final String[] GAME_MODES = {"survival", "creative", "adventure", "spectator"};

    private final Screen parent;
    private String gameMode;
    private boolean allowCheats;

    public LanSettingsScreen(Screen parent) {
        super(Mirror.translatable("lanServer.title"));
        this.parent = parent;
        // Starts from the last chosen settings, so reopening the screen keeps the earlier picks.
        gameMode = LanSettings.current().gameMode();
        allowCheats = LanSettings.current().allowCheats();
    }

    private static Component text(String key) {
        return Mirror.translatable("text.e4steam_minecraft.lan." + key);
    }

    @Override protected void init() {
        // Two 150-wide columns with a 10 gap span 310, so the left edge is the center minus 155.
        int left = width / 2 - 155;
        addRenderableWidget(MinecraftUiCompat.button(
                Mirror.literal(text("gameMode").getString() + ": "
                        + Mirror.translatable("selectWorld.gameMode." + gameMode).getString()),
                button -> cycleGameMode(), left, 100, 150, 20));
        addRenderableWidget(MinecraftUiCompat.button(
                Mirror.literal(text("allowCheats").getString() + ": " + onOff(allowCheats)),
                button -> toggleCheats(), left + 160, 100, 150, 20));
        addRenderableWidget(MinecraftUiCompat.button(
                Mirror.literal(text("hostEnabled").getString() + ": " + onOff(Config.INSTANCE.hostEnabled.getValue())),
                button -> toggleHosting(), left, 124, 310, 20));
        addRenderableWidget(MinecraftUiCompat.button(text("start"), button -> start(), left, height - 28, 150, 20));
        addRenderableWidget(MinecraftUiCompat.button(Mirror.translatable("gui.cancel"),
                button -> MinecraftUiCompat.setScreen(minecraft, parent), left + 160, height - 28, 150, 20));
    }

    private static String onOff(boolean value) {
        return Mirror.translatable(value ? "options.on" : "options.off").getString();
    }

    private void cycleGameMode() {
        int index = 0;
        while (!GAME_MODES[index].equals(gameMode) && index < GAME_MODES.length - 1) index++;
        gameMode = GAME_MODES[(index + 1) % GAME_MODES.length];
        rebuild();
    }

    private void toggleCheats() {
        allowCheats = !allowCheats;
        rebuild();
    }

    private void toggleHosting() {
        // Saves to the config file at once, while the game mode and cheats stay in memory only.
        Config.INSTANCE.hostEnabled.setValue(!Config.INSTANCE.hostEnabled.getValue());
        rebuild();
    }

    private void rebuild() {
        LanSettings.Snapshot chosen = LanSettings.current();
        LanSettings.select(new LanSettings.Snapshot(chosen.onlineMode(), chosen.pvp(), chosen.maxPlayers(),
                chosen.port(), gameMode, allowCheats));
        // Setting the screen to itself runs init again, which rebuilds the labeled buttons.
        MinecraftUiCompat.setScreen(minecraft, this);
    }

    /**
     * Publishes on a freshly chosen port. The settings are applied on the server thread, and the Steam
     * session starts back on the client thread once the world listens; with Steam hosting off the
     * screen closes back to the game.
     */
    private void start() {
        IntegratedServer server = minecraft.getSingleplayerServer();
        // Without an integrated server, the button does nothing.
        if (server == null) return;
        LanSettings.Snapshot chosen = LanSettings.current();
        LanSettings.Snapshot settings = new LanSettings.Snapshot(chosen.onlineMode(), chosen.pvp(),
                chosen.maxPlayers(), LanPortSelection.availablePort(), gameMode, allowCheats);
        LanSettings.select(settings);
        server.execute(() -> {
            // Applied before publishing so the server already runs these rules when it opens. It
            // is applied again after publishing because apply records the active settings only
            // once the server is published.
            LanServerSettingsApplier.apply(server, settings);
            boolean published = LanServerSettingsApplier.publish(server, settings);
            if (published) LanServerSettingsApplier.apply(server, settings);
            minecraft.execute(() -> {
                if (!published) {
                    // Publishing failed, so the screen returns to its parent without starting
                    // Steam.
                    MinecraftUiCompat.setScreen(minecraft, parent);
                    return;
                }
                ModernLanSettings.refreshSteamSession(server);
                MinecraftUiCompat.setScreen(minecraft,
                        Config.INSTANCE.hostEnabled.getValue() ? new SteamAddressPreviewScreen(server) : null);
            });
        });
    }

    public void renderLanPanel(Object graphics) {
        LanScreenGraphics drawer = new LanScreenGraphics(graphics);
        // Draws a translucent dark panel, 330 wide, behind the labels and rows from y 40 to 156.
        drawer.fill(width / 2 - 165, 40, width / 2 + 165, 156, 0xc0101820);
    }

    public void renderLanIndicators(Object graphics) {
        LanScreenGraphics drawer = new LanScreenGraphics(graphics);
        drawer.drawCenteredString(font, title, width / 2, 50, 0xffffff);
        drawer.drawCenteredString(font, text(Config.INSTANCE.hostEnabled.getValue() ? "steamOn" : "steamOff"),
                width / 2, 70, 0xbccbda);
        drawer.drawCenteredString(font, Mirror.literal(text("accessMode").getString() + ": "
                + text("accessMode." + E4steamClient.selectedAccessMode.name().toLowerCase(Locale.ROOT))
                .getString()), width / 2, 84, 0xbccbda);
    }
}
