/*
 * Rewrites the argument of every Minecraft.setScreen call. A ShareToLanScreen is swapped for a
 * LanSettingsScreen built with the same parent, and any other screen passes through unchanged.
 */
package link.e4steam.mixin;

import java.lang.reflect.Field;

import link.e4steam.lan.LanReflection;
import link.e4steam.lan.LanSettingsScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.ShareToLanScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Opens LanSettingsScreen wherever vanilla opens its open-to-LAN screen, with the same parent.
 */
@Mixin(Minecraft.class)
public abstract class LanSettingsScreenOpenMixin {
    @ModifyVariable(method = "setScreen(Lnet/minecraft/client/gui/screens/Screen;)V", at = @At("HEAD"), argsOnly = true)
    private Screen e4steam$lanSettings(Screen screen) {
        if (!(screen instanceof ShareToLanScreen)) {
            return screen;
        }
        // The parent is read by field name. When the field is missing or cannot be read, the new
        // screen gets a null parent, so its cancel button closes to the game.
        Field parent = LanReflection.field(screen, "lastScreen");
        try {
            return new LanSettingsScreen(parent == null ? null : (Screen) parent.get(screen));
        } catch (IllegalAccessException unavailable) {
            return new LanSettingsScreen(null);
        }
    }
}
