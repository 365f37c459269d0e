// Stand-in for Minecraft's ShareToLanScreen: publishes the open world on a free port for the LAN.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.HttpUtil;
import net.minecraft.world.level.GameType;

public class ShareToLanScreen extends Screen {
    private final Screen lastScreen;

    public ShareToLanScreen(Screen lastScreen) {
        super(Component.translatable("lanServer.title"));
        this.lastScreen = lastScreen;
    }

    @Override protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("lanServer.start"), button -> {
            int port = HttpUtil.getAvailablePort();
            boolean published = minecraft.getSingleplayerServer().publishServer(GameType.SURVIVAL, false, port);
            minecraft.setScreen(null);
            minecraft.gui.getChat().addMessage(published ? Component.translatable("commands.publish.started", port)
                    : Component.translatable("commands.publish.failed"));
        }).bounds(width / 2 - 155, height - 28, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"),
                button -> minecraft.setScreen(lastScreen)).bounds(width / 2 + 5, height - 28, 150, 20).build());
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 50, 0xffffff);
    }
}
