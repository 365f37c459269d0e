/*
 * Rewrites the argument of setScreen when a ConnectScreen is being replaced by a
 * DisconnectedScreen. If SteamNamedConnectionFailure holds a reason for that connect screen, a new
 * DisconnectedScreen with the same title and the connect screen's parent shows the reason instead.
 * Otherwise the original screen passes through.
 */
package link.e4steam.mixin;

import java.lang.reflect.Field;

import link.e4steam.lan.LanReflection;
import link.e4steam.steam.SteamNamedConnectionFailure;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * When a connect screen fails after its named address could not be opened, the failure screen shows
 * the reason that was kept for that screen instead of the generic one.
 */
@Mixin(Minecraft.class)
public abstract class NamedConnectionFailureMixin {
    /**
     * At the HEAD of setScreen this still holds the outgoing screen, because it has not been
     * replaced yet.
     */
    @Shadow
    public volatile Screen screen;

    @ModifyVariable(method = "setScreen(Lnet/minecraft/client/gui/screens/Screen;)V", at = @At("HEAD"), argsOnly = true)
    private Screen e4steam$namedFailureReason(Screen next) {
        if (!(next instanceof DisconnectedScreen) || !(screen instanceof ConnectScreen)) {
            return next;
        }
        String reason = SteamNamedConnectionFailure.take(screen);
        if (reason == null) {
            return next;
        }
        // A missing field yields a null parent. An access failure instead keeps the generic
        // screen.
        Field parent = LanReflection.field(screen, "parent");
        try {
            return new DisconnectedScreen(parent == null ? null : (Screen) parent.get(screen), next.getTitle(),
                    Component.literal(reason));
        } catch (IllegalAccessException unavailable) {
            return next;
        }
    }
}
