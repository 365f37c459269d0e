package link.e4steam;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Screen and button calls whose shape differs across Minecraft versions. */
public final class MinecraftUiCompat {
    private MinecraftUiCompat() {
    }

    public static Screen currentScreen(Minecraft minecraft) {
        return minecraft.screen;
    }

    public static void setScreen(Minecraft minecraft, Screen screen) {
        minecraft.setScreen(screen);
    }

    /**
     * Presses the real button again, through its own press method.
     */
    public static void pressButton(Button button) throws ReflectiveOperationException {
        button.getClass().getMethod("onPress").invoke(button);
    }

    /**
     * Saves and leaves the open world or server, then shows the given screen.
     */
    public static void disconnect(Minecraft minecraft, Screen next) throws ReflectiveOperationException {
        Minecraft.class.getMethod("disconnect", Screen.class).invoke(minecraft, next);
    }

    public static Button button(Component label, Button.OnPress action, int x, int y, int width, int height) {
        return Button.builder(label, action).bounds(x, y, width, height).build();
    }
}
