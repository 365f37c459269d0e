/*
 * Shows a support page with a back button that returns to the screen it was opened from. The
 * background and label drawing go through LanScreenGraphics, and those methods are public and take
 * the graphics object untyped.
 */
package link.e4steam.lan;

import link.e4steam.MinecraftUiCompat;
import link.e4steam.Mirror;

import net.minecraft.client.gui.screens.Screen;

/** The mod's support page. It paints its own background. */
public final class SupportScreen extends Screen {
    private final Screen parent;

    public SupportScreen(Screen parent) {
        super(Mirror.translatable("text.e4steam_minecraft.support.title"));
        this.parent = parent;
    }

    @Override protected void init() {
        addRenderableWidget(MinecraftUiCompat.button(Mirror.translatable("gui.back"),
                button -> onClose(), width / 2 - 100, height - 28, 200, 20));
    }

    public void background(Object graphics) {
        // The fill is opaque (alpha ff) and covers the whole screen, so nothing behind this screen
        // shows through.
        new LanScreenGraphics(graphics).fill(0, 0, width, height, 0xff16222f);
    }

    public void labels(Object graphics) {
        LanScreenGraphics drawer = new LanScreenGraphics(graphics);
        drawer.drawCenteredString(font, title, width / 2, 40, 0xffffff);
        drawer.drawCenteredString(font, Mirror.translatable("text.e4steam_minecraft.support.body"),
                width / 2, 60, 0xbccbda);
    }

    @Override public void onClose() {
        // The parent may be null, which closes to the game.
        MinecraftUiCompat.setScreen(minecraft, parent);
    }
}
