// Stand-in for Minecraft's DisconnectedScreen: shows why a connection ended, with a way back.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class DisconnectedScreen extends Screen {
    private final Screen parent;
    private final Component reason;

    public DisconnectedScreen(Screen parent, Component title, Component reason) {
        super(title);
        this.parent = parent;
        this.reason = reason;
    }

    public Component getReason() { return reason; }

    @Override protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("gui.toTitle"),
                button -> minecraft.setScreen(parent)).bounds(width / 2 - 100, height / 2 + 30, 200, 20).build());
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, height / 2 - 30, 0xaaaaaa);
        // Draws the reason as a single line, while Minecraft wraps a long reason over several
        // lines.
        graphics.drawCenteredString(font, reason, width / 2, height / 2 - 10, 0xffffff);
    }
}
