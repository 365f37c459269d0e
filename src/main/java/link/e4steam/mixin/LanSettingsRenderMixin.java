/*
 * Hooks Screen rendering so the mod's own screens can draw extra layers around what the screen
 * draws. At the head of render, or of extractRenderState on game versions that render through it,
 * WorldTransferScreen and SupportScreen paint their background and LanSettingsScreen paints its
 * panel. At the tail, after the screen's own drawing, labels and indicators go on top, including
 * for SteamAddressPreviewScreen. Every injection has require = 0, so a target name that does not
 * exist in the running game skips that hook instead of failing.
 */
package link.e4steam.mixin;

import link.e4steam.lan.LanSettingsScreen;
import link.e4steam.lan.SteamAddressPreviewScreen;
import link.e4steam.lan.SupportScreen;
import link.e4steam.worldtransfer.WorldTransferScreen;

import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
public abstract class LanSettingsRenderMixin {
    @Inject(
        method = {
            "renderBackground(Lnet/minecraft/client/gui/GuiGraphics;IIF)V",
            "method_25420(Lnet/minecraft/class_332;IIF)V",
            "m_280273_(Lnet/minecraft/client/gui/GuiGraphics;IIF)V",
            "extractBackground(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IIF)V"
        },
        at = @At("HEAD"),
        cancellable = true,
        require = 0,
        remap = false
    )
    private void e4steam$ownBackground(@Coerce Object graphics, int mouseX, int mouseY, float partialTick, CallbackInfo callback) {
        // These screens paint their own background.
        if ((Object) this instanceof SupportScreen
            || (Object) this instanceof WorldTransferScreen) {
            // Cancelling at HEAD skips the whole vanilla background method, but only for these two
            // screen types. LanSettingsScreen and SteamAddressPreviewScreen still get the vanilla
            // background.
            callback.cancel();
        }
    }

    /**
     * The regex matches render under each of its names. HEAD means the panel is drawn before the
     * screen's own content, so that content lands on top of it.
     */
    @Inject(
        method = {
            "/^(render|method_25394|m_88315_|m_6305_)$/"
        },
        at = @At("HEAD"),
        require = 0,
        remap = false
    )
    private void e4steam$panel(@Coerce Object graphics, int mouseX, int mouseY, float partialTick, CallbackInfo callback) {
        // The checks are separate ifs rather than else-if, so an object that is an instance of
        // more than one of these types gets each call. The graphics object is passed untyped, so
        // these screen methods must accept Object.
        if ((Object) this instanceof WorldTransferScreen) {
            ((WorldTransferScreen) (Object) this).background(graphics);
        }
        if ((Object) this instanceof SupportScreen) {
            ((SupportScreen) (Object) this).background(graphics);
        }
        if ((Object) this instanceof LanSettingsScreen) {
            ((LanSettingsScreen) (Object) this).renderLanPanel(graphics);
        }
    }

    /**
     * TAIL runs after the render body finishes, so labels and indicators are drawn over everything
     * the screen drew.
     */
    @Inject(
        method = {
            "/^(render|method_25394|m_88315_|m_6305_)$/"
        },
        at = @At("TAIL"),
        require = 0,
        remap = false
    )
    private void e4steam$indicators(@Coerce Object graphics, int mouseX, int mouseY, float partialTick, CallbackInfo callback) {
        if ((Object) this instanceof WorldTransferScreen) {
            ((WorldTransferScreen) (Object) this).labels(graphics);
        }
        if ((Object) this instanceof LanSettingsScreen) {
            ((LanSettingsScreen) (Object) this).renderLanIndicators(graphics);
        }
        if ((Object) this instanceof SupportScreen) {
            ((SupportScreen) (Object) this).labels(graphics);
        }
        // This screen gets labels only; no HEAD hook draws a panel for it.
        if ((Object) this instanceof SteamAddressPreviewScreen) {
            ((SteamAddressPreviewScreen) (Object) this).renderLabels(graphics);
        }
    }

    // Versions that render through extractRenderState get the same panel and labels from this hook.
    @Inject(method = "extractRenderState", at = @At("HEAD"), require = 0, remap = false)
    private void e4steam$panelExtracted(@Coerce Object graphics, int mouseX, int mouseY, float delta, CallbackInfo callback) {
        // Same calls and order as the HEAD render hook, so both rendering paths produce the same
        // layers.
        if ((Object) this instanceof WorldTransferScreen) {
            ((WorldTransferScreen) (Object) this).background(graphics);
        }
        if ((Object) this instanceof SupportScreen) {
            ((SupportScreen) (Object) this).background(graphics);
        }
        if ((Object) this instanceof LanSettingsScreen) {
            ((LanSettingsScreen) (Object) this).renderLanPanel(graphics);
        }
    }

    @Inject(method = "extractRenderState", at = @At("TAIL"), require = 0, remap = false)
    private void e4steam$indicatorsExtracted(@Coerce Object graphics, int mouseX, int mouseY, float delta, CallbackInfo callback) {
        if ((Object) this instanceof WorldTransferScreen) {
            ((WorldTransferScreen) (Object) this).labels(graphics);
        }
        if ((Object) this instanceof LanSettingsScreen) {
            ((LanSettingsScreen) (Object) this).renderLanIndicators(graphics);
        }
        if ((Object) this instanceof SupportScreen) {
            ((SupportScreen) (Object) this).labels(graphics);
        }
        if ((Object) this instanceof SteamAddressPreviewScreen) {
            ((SteamAddressPreviewScreen) (Object) this).renderLabels(graphics);
        }
    }
}
