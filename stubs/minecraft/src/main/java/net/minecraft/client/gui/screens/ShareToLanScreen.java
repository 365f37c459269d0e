// Stand-in for Minecraft's ShareToLanScreen: the open-to-LAN screen, which the mod replaces with its own before it is shown.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ShareToLanScreen extends Screen {
    private final Screen lastScreen;

    public ShareToLanScreen(Screen lastScreen) {
        super(Component.translatable("lanServer.title"));
        this.lastScreen = lastScreen;
    }
}
