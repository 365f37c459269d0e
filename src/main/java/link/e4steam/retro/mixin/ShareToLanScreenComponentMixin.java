/*
 * Adds a Steam access mode button to the share-to-LAN screen once its init finishes; pressing it
 * advances the mode held by RetroBootstrap and relabels the button.
 */
package link.e4steam.retro.mixin;

import link.e4steam.retro.RetroBootstrap;
import link.e4steam.steam.SteamAccessMode;

import net.minecraft.client.gui.screen.Screen;
import net.minecraft.client.gui.screen.ShareToLanScreen;
import net.minecraft.client.gui.widget.button.Button;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TranslationTextComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ShareToLanScreen.class)
public abstract class ShareToLanScreenComponentMixin extends Screen {
    /**
     * Required by the Screen superclass to compile; the mixin is merged into ShareToLanScreen, not
     * constructed.
     */
    protected ShareToLanScreenComponentMixin(ITextComponent title) {
        super(title);
    }

    // adds a button that cycles through the Steam access modes and shows the current one
    @Inject(method = "init", at = @At("TAIL"))
    private void e4steam$addAccessModeButton(CallbackInfo info) {
        // Width 310 with x at field_230708_k_/2 - 155 centres the button on field_230708_k_/2; the
        // click handler labels with the mode cycleAccessMode returns.
        this.func_230480_a_(new Button(
                this.field_230708_k_ / 2 - 155,
                this.field_230709_l_ - 52,
                310,
                20,
                e4steam$accessModeLabel(RetroBootstrap.selectedAccessMode()),
                button -> button.func_238482_a_(e4steam$accessModeLabel(RetroBootstrap.cycleAccessMode()))
        ));
    }

    private static ITextComponent e4steam$accessModeLabel(SteamAccessMode mode) {
        // Joins the translated prefix, a literal ": " and the mode's translation key into one
        // text.
        return new TranslationTextComponent("text.e4steam_minecraft.accessMode")
                .func_230529_a_(new StringTextComponent(": "))
                .func_230529_a_(new TranslationTextComponent(mode.translationKey()));
    }
}
