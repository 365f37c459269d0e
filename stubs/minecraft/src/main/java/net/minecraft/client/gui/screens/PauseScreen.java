// Stand-in for Minecraft's PauseScreen: Back to Game, Open to LAN, and Return to Menu or Disconnect.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen() {
        super(Component.translatable("menu.game"));
    }

    /**
     * Builds just three of Minecraft's pause buttons, so options, statistics and feedback are not
     * offered.
     */
    @Override protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"),
                button -> minecraft.setScreen(null)).bounds(width / 2 - 102, height / 4 + 24, 204, 20).build());
        Button lan = addRenderableWidget(Button.builder(Component.translatable("menu.shareToLan"),
                button -> minecraft.setScreen(new ShareToLanScreen(this))).bounds(width / 2 - 102, height / 4 + 96, 204, 20).build());
        lan.active = minecraft.hasSingleplayerServer() && !minecraft.getSingleplayerServer().isPublished();
        Component leave = minecraft.hasSingleplayerServer()
                ? Component.translatable("menu.returnToMenu") : Component.translatable("menu.disconnect");
        addRenderableWidget(Button.builder(leave, button -> {
            button.active = false;
            minecraft.disconnect(new TitleScreen());
        }).bounds(width / 2 - 102, height / 4 + 120, 204, 20).build());
    }
}
