/*
 * Shows the world's Steam address, read from SteamSession, once it exists and a waiting text until
 * then. A Done button closes to the game.
 */
package link.e4steam.lan;

import link.e4steam.MinecraftUiCompat;
import link.e4steam.Mirror;
import link.e4steam.steam.SteamSession;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;

/** Shows the address to give friends once the published world is hosted over Steam. */
public final class SteamAddressPreviewScreen extends Screen {
    private final IntegratedServer server;

    public SteamAddressPreviewScreen(IntegratedServer server) {
        super(Mirror.translatable("text.e4steam_minecraft.address.title"));
        this.server = server;
    }

    @Override protected void init() {
        addRenderableWidget(MinecraftUiCompat.button(Mirror.translatable("gui.done"),
                button -> onClose(), width / 2 - 100, height - 28, 200, 20));
    }

    public void renderLabels(Object graphics) {
        LanScreenGraphics drawer = new LanScreenGraphics(graphics);
        drawer.drawCenteredString(font, title, width / 2, 40, 0xffffff);
        // The address is fetched on every draw, so the text switches from waiting to the address
        // as soon as the session reports one, without reopening the screen.
        String address = SteamSession.address(server);
        drawer.drawCenteredString(font, address == null
                ? Mirror.translatable("text.e4steam_minecraft.address.waiting")
                : Mirror.literal(address), width / 2, 60, 0x75d7ba);
    }

    @Override public void onClose() {
        // A null screen returns to the game rather than to the LAN screen that opened this one.
        MinecraftUiCompat.setScreen(minecraft, null);
    }
}
