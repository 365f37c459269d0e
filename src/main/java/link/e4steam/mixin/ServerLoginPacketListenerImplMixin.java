/*
 * Changes the server's login handshake for connections that SteamMinecraftAuthentication reports
 * as coming from an authenticated Steam peer. The peer's Steam ID is looked up from the remote
 * address and cached per listener. A zero ID means an ordinary connection, and every hook then
 * leaves vanilla behaviour in place. For Steam peers, the online-mode check, the secure-profile
 * requirement and the login timeout are replaced. The GameProfile is swapped for the one
 * SteamLoginIdentity resolves, first at startClientVerification and again, through reflection, at
 * the accepted-login step. A resolve failure disconnects the client, and a flag then cancels the
 * later login steps and ticks.
 */
package link.e4steam.mixin;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.lang.reflect.Field;

import link.e4steam.lan.LanReflection;
import link.e4steam.steam.MinecraftConnectionEncryption;
import link.e4steam.steam.SteamLoginIdentity;
import link.e4steam.steam.SteamMinecraftAuthentication;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLoginPacketListenerImpl.class)
public abstract class ServerLoginPacketListenerImplMixin {
    /**
     * Replaces vanilla's 600-tick login timeout for Steam peers: at 20 ticks per second that is
     * 120 seconds instead of 30.
     */
    private static final int E4STEAM_LOGIN_TIMEOUT_TICKS = 2400;

    @Shadow
    @Final
    private Connection connection;

    @Shadow
    @Final
    private MinecraftServer server;

    /**
     * Zero means either not yet looked up or not a Steam peer.
     */
    private long e4steam$authenticatedSteamId;
    /**
     * Set only when SteamLoginIdentity.resolve throws during startClientVerification; three cancel
     * hooks read it.
     */
    private boolean e4steam$identityRejected;

    /**
     * Only a non-zero ID is cached, so an ordinary connection asks SteamMinecraftAuthentication
     * again on every call.
     */
    private long e4steam$authenticatedSteamId() {
        long steamId = e4steam$authenticatedSteamId;
        if (steamId != 0) {
            return steamId;
        }

        steamId = SteamMinecraftAuthentication.authenticatedPeer(connection.getRemoteAddress());
        if (steamId != 0) {
            e4steam$authenticatedSteamId = steamId;
        }
        return steamId;
    }

    @Redirect(
        method = "handleHello(Lnet/minecraft/network/protocol/login/ServerboundHelloPacket;)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/MinecraftServer;usesAuthentication()Z"
        )
    )
    private boolean e4steam$useSteamAuthentication(MinecraftServer minecraftServer) {
        // For a Steam peer, whether handleHello takes the online-mode path depends on
        // usesMinecraftSession for that address, not on the server's online-mode setting. For
        // example, an offline-mode server can still run the session path for a peer whose Steam
        // layer reports a Minecraft session.
        return e4steam$authenticatedSteamId() == 0
            ? minecraftServer.usesAuthentication()
            : SteamMinecraftAuthentication.usesMinecraftSession(connection.getRemoteAddress());
    }

    @Inject(method = "handleHello(Lnet/minecraft/network/protocol/login/ServerboundHelloPacket;)V", at = @At("HEAD"), cancellable = true)
    private void e4steam$rejectDirectDedicatedLogin(CallbackInfo callback) {
        // Applies only to non-Steam connections. The disconnect happens before vanilla processes
        // the hello, and cancelling skips the rest of handleHello.
        if (e4steam$authenticatedSteamId() == 0
            && SteamMinecraftAuthentication.rejectUntrustedDedicatedIngress(connection.getRemoteAddress())) {
            connection.disconnect(Component.literal("This server requires an authenticated e4steam connection"));
            callback.cancel();
        }
    }

    @Redirect(
        method = {
            "/^(handleAcceptedLogin|acceptPlayer|method_14384|m_10055_)$/"
        },
        remap = false,
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/MinecraftServer;enforceSecureProfile()Z",
            remap = true
        ),
        require = 0
    )
    private boolean e4steam$requireMojangProfileKey(MinecraftServer minecraftServer) {
        // Ordinary connections keep the server's own secure-profile setting. A Steam peer is held
        // to it only when its session is verified and the server is in online mode. For example, a
        // Steam peer without an encrypted connection gets keyApplies false, so
        // enforceSecureProfile reads as false for that login.
        boolean keyApplies = e4steam$authenticatedSteamId() == 0 || (e4steam$verifiedSession() && minecraftServer.usesAuthentication());
        return keyApplies && minecraftServer.enforceSecureProfile();
    }

    @ModifyVariable(
        method = "startClientVerification(Lcom/mojang/authlib/GameProfile;)V",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 0,
        require = 0
    )
    private GameProfile e4steam$bindProfileToSteamIdentity(GameProfile profile) {
        // Replacing the argument at HEAD means the rest of startClientVerification sees the
        // Steam-bound profile.
        long steamId = e4steam$authenticatedSteamId();
        if (steamId == 0) {
            return profile;
        }

        try {
            return SteamLoginIdentity.resolve(server, profile, steamId, e4steam$verifiedSession());
        } catch (IOException exception) {
            // The flag is set before disconnecting so the startClientVerification,
            // verifyLoginAndFinishConnectionSetup and tick hooks all stop this login. The
            // unchanged profile is returned only to satisfy the return type.
            e4steam$identityRejected = true;
            connection.disconnect(Component.literal(exception.getMessage()));
            return profile;
        }
    }

    @Inject(
        method = {"/^(handleAcceptedLogin|acceptPlayer|method_14384|m_10055_)$/"},
        at = @At("HEAD"),
        cancellable = true,
        require = 0,
        remap = false
    )
    private void e4steam$bindOlderProfile(CallbackInfo callback) {
        // Runs at the accepted-login step under any of its names. The profile field is found by
        // trying several names.
        long steamId = e4steam$authenticatedSteamId();
        if (steamId == 0) {
            return;
        }

        Field profileField = LanReflection.field(
            this,
            "gameProfile", "profile", "field_14160", "f_10021_"
        );
        // If no candidate field name exists, the profile is left as it is.
        if (profileField == null) {
            return;
        }

        try {
            GameProfile current = (GameProfile) profileField.get(this);
            try {
                // The resolved profile is written back into the listener, so the accepted player
                // uses it.
                GameProfile bound = SteamLoginIdentity.resolve(server, current, steamId, e4steam$verifiedSession());
                profileField.set(this, bound);
            } catch (IOException exception) {
                // Cancelling stops the accept step from going on with a player that could not be
                // bound.
                connection.disconnect(Component.literal(exception.getMessage()));
                callback.cancel();
                return;
            }

            // A verified session on an online-mode server keeps the client's profile key; every
            // other Steam peer has it cleared below.
            if (e4steam$verifiedSession() && server.usesAuthentication()) {
                return;
            }

            Field publicKeyData = LanReflection.field(
                this,
                "profilePublicKeyData", "publicKeyData", "field_39743"
            );
            if (publicKeyData == null) {
                // Fallback when no known field name matches: the first declared field of the
                // runtime class whose type name matches the key data type is used. setAccessible
                // allows writing it.
                for (Field field : getClass().getDeclaredFields()) {
                    String type = field.getType().getTypeName();
                    if (type.endsWith("ProfilePublicKey$Data") || type.equals("net.minecraft.class_7428$class_7443")) {
                        field.setAccessible(true);
                        publicKeyData = field;
                        break;
                    }
                }
            }
            if (publicKeyData != null) {
                // Nulling the field drops any profile public key data the client sent for this
                // Steam login.
                publicKeyData.set(this, null);
            }
        } catch (IllegalAccessException exception) {
            // Reflection access failures surface as an unchecked exception instead of continuing
            // with an unbound profile.
            throw new IllegalStateException("Cannot bind accepted Steam profile", exception);
        }
    }

    @ModifyConstant(
        method = {
            "/^(tick|method_18784|m_10050_|m_9933_)$/"
        },
        remap = false,
        constant = @Constant(intValue = 600),
        require = 0
    )
    private int e4steam$extendAuthenticatedSteamLoginTimeout(int vanillaTimeout) {
        // Applies to each int constant 600 in the tick method. Ordinary connections get 600 back,
        // and Steam peers get 2400.
        return e4steam$authenticatedSteamId() == 0 ? vanillaTimeout : E4STEAM_LOGIN_TIMEOUT_TICKS;
    }

    @Inject(
        method = "startClientVerification(Lcom/mojang/authlib/GameProfile;)V",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private void e4steam$stopRejectedIdentity(GameProfile profile, CallbackInfo callback) {
        // Also cancels once the connection is closed, for instance after the disconnect in the
        // profile-binding hook.
        if (e4steam$identityRejected || !connection.isConnected()) {
            callback.cancel();
        }
    }

    @Inject(
        method = "verifyLoginAndFinishConnectionSetup(Lcom/mojang/authlib/GameProfile;)V",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private void e4steam$rejectFailedVerification(GameProfile profile, CallbackInfo callback) {
        if (e4steam$identityRejected) {
            callback.cancel();
        }
    }

    @Inject(
        method = {
            "/^(tick|method_18784|m_10050_|m_9933_)$/"
        },
        remap = false,
        at = @At("HEAD"),
        cancellable = true,
        require = 1
    )
    private void e4steam$stopFailedLogin(CallbackInfo callback) {
        // require = 1 makes this injection mandatory: if no tick method matches, applying the
        // mixin fails. While the flag is set, the entire tick body is skipped.
        if (e4steam$identityRejected) {
            callback.cancel();
        }
    }

    private boolean e4steam$verifiedSession() {
        // Both conditions are needed: the Steam layer must report a Minecraft session for the
        // address, and the connection must be encrypted.
        return SteamMinecraftAuthentication.usesMinecraftSession(connection.getRemoteAddress())
            && MinecraftConnectionEncryption.isEncrypted(connection);
    }
}
