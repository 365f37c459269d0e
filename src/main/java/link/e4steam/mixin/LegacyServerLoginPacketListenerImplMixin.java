/*
 * Hooks a login listener so that connections whose peer is authenticated through Steam take a
 * Steam-based path. The Steam ID is looked up lazily from the connection field's method_10755
 * value and cached, and every hook reads it through e4steam$authenticatedSteamId. At the head of
 * method_12641, peers with no Steam ID may be rejected. Inside that method, the server's
 * method_3828 check is swapped for a per-peer session check. At the head of method_14384 the
 * profile is rebound to the Steam identity and passed through skin restoration, and the timeout
 * constant in method_18785 is raised for Steam peers.
 */
package link.e4steam.mixin;

import com.mojang.authlib.GameProfile;

import java.io.IOException;

import link.e4steam.skin.SkinRestoration;
import link.e4steam.steam.MinecraftConnectionEncryption;
import link.e4steam.steam.SteamLoginIdentity;
import link.e4steam.steam.SteamMinecraftAuthentication;

import net.minecraft.class_2535;
import net.minecraft.class_2585;
import net.minecraft.class_3248;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3248.class)
public abstract class LegacyServerLoginPacketListenerImplMixin {
    /**
     * Replaces the 600 matched below, so it is four times as long: at 20 ticks per second, two
     * minutes instead of thirty seconds.
     */
    private static final int E4STEAM_LOGIN_TIMEOUT_TICKS = 2400;

    @Shadow @Final private class_2535 field_14158;
    @Shadow @Final private MinecraftServer field_14162;
    @Shadow public GameProfile field_14160;

    /**
     * Per-login skin state: prepare must return true before profile is read in the method_14384
     * hook.
     */
    @Unique
    private final SkinRestoration.LoginState e4steam$skins = new SkinRestoration.LoginState();

    private long e4steam$authenticatedSteamId;

    // Caches the Steam ID once the connection's peer has been authenticated; 0 means none.
    private long e4steam$authenticatedSteamId() {
        long current = e4steam$authenticatedSteamId;
        if (current != 0L) return current;

        // A zero result is not cached, so a later call retries the lookup until the peer becomes
        // authenticated.
        current = SteamMinecraftAuthentication.authenticatedPeer(field_14158.method_10755());
        if (current != 0L) e4steam$authenticatedSteamId = current;

        return current;
    }

    @Redirect(
            method = "method_12641(Lnet/minecraft/class_2915;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/MinecraftServer;method_3828()Z")
    )
    private boolean e4steam$useSteamAuthentication(MinecraftServer server) {
        // With no Steam ID the server's own method_3828 answer is kept; otherwise the peer's
        // session setting decides, independent of the server.
        long authenticatedSteamId = e4steam$authenticatedSteamId();
        return authenticatedSteamId == 0L
                ? server.method_3828()
                : SteamMinecraftAuthentication.usesMinecraftSession(field_14158.method_10755());
    }

    @Inject(method = "method_12641(Lnet/minecraft/class_2915;)V", at = @At("HEAD"), cancellable = true)
    private void e4steam$rejectDirectDedicatedLogin(CallbackInfo ci) {
        // Only peers without a Steam ID can be rejected here; cancelling at HEAD skips the whole
        // original method.
        if (
                e4steam$authenticatedSteamId() == 0L
                && SteamMinecraftAuthentication.rejectUntrustedDedicatedIngress(field_14158.method_10755())
        ) {
            field_14158.method_10747(new class_2585("This server requires an authenticated e4steam connection"));
            ci.cancel();
        }
    }

    @Inject(method = "method_14384()V", at = @At("HEAD"), cancellable = true)
    private void e4steam$bindLegacyProfileToSteamIdentity(CallbackInfo ci) {
        long authenticatedSteamId = e4steam$authenticatedSteamId();
        // With no profile there is nothing to bind or skin, so the original method runs unchanged.
        if (this.field_14160 == null) return;

        // A failed resolve sends the IOException's message on the connection and stops login
        // before skins are prepared.
        if (authenticatedSteamId != 0L) try {
            this.field_14160 = SteamLoginIdentity.resolve(
                    field_14162,
                    field_14160,
                    authenticatedSteamId,
                    e4steam$verifiedSession()
            );
        } catch (IOException unavailable) {
            field_14158.method_10747(new class_2585(unavailable.getMessage()));
            ci.cancel();
            return;
        }

        // A false prepare cancels without sending any message, so the original method does not
        // run.
        if (!e4steam$skins.prepare(field_14160)) {
            ci.cancel();
            return;
        }

        // Profiles from non-Steam logins also reach this point, so skin restoration applies to
        // every login that has a profile.
        field_14160 = (GameProfile) e4steam$skins.profile();
    }

    // Authenticated Steam connections get a longer login timeout than vanilla.
    @ModifyConstant(method = "method_18785()V", constant = @Constant(intValue = 600), require = 0)
    private int e4steam$extendAuthenticatedSteamLoginTimeout(int vanillaTimeout) {
        // require = 0 lets the mixin apply even if no 600 constant is found; then every peer keeps
        // the vanilla timeout.
        return e4steam$authenticatedSteamId() == 0L ? vanillaTimeout : E4STEAM_LOGIN_TIMEOUT_TICKS;
    }

    /**
     * The session counts as verified only if the peer uses a Minecraft session and the connection
     * is encrypted; both are checked on each call.
     */
    private boolean e4steam$verifiedSession() {
        return SteamMinecraftAuthentication.usesMinecraftSession(field_14158.method_10755())
                && MinecraftConnectionEncryption.isEncrypted(field_14158);
    }
}
