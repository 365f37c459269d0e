/*
 * Redirects the address lookup inside the server list's ping so it works alongside
 * ServerNameResolverMixin. Whatever this handler returns is what the ping uses; an empty Optional
 * leaves the ping with no address to contact.
 */
package link.e4steam.mixin;

import java.util.Optional;

import link.e4steam.steam.SteamAddress;
import link.e4steam.steam.SteamDedicatedAddress;
import link.e4steam.steam.SteamNamedAddress;
import link.e4steam.steam.SteamResolverContext;

import net.minecraft.client.multiplayer.ServerStatusPinger;
import net.minecraft.client.multiplayer.resolver.ResolvedServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerNameResolver;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ServerStatusPinger.class)
public abstract class ServerStatusPingerMixin {
    // Steam endpoints are never probed; other hosts resolve inside a status-probe context.
    @Redirect(
        method = {
            "/^(pingServer|method_3003|m_105459_)$/"
        },
        remap = false,
        at = @At(
            value = "INVOKE",
            remap = true,
            target = "Lnet/minecraft/client/multiplayer/resolver/ServerNameResolver;resolveAddress(Lnet/minecraft/client/multiplayer/resolver/ServerAddress;)Ljava/util/Optional;"
        ),
        require = 0
    )
    private Optional<ResolvedServerAddress> e4steam$skipSteamStatusProbe(ServerNameResolver resolver, ServerAddress address) {
        String host = address.getHost();
        if (SteamAddress.tryParse(host).isPresent()
            || SteamDedicatedAddress.tryParse(host).isPresent()
            || SteamNamedAddress.tryParse(host).isPresent()) {
            // Returning before the resolver is called means ServerNameResolverMixin's Steam
            // handling never runs for a ping. No bridge is opened, and the ping gets no address.
            return Optional.empty();
        }

        // The nested resolveAddress call runs inside statusProbe, the same context
        // ServerNameResolverMixin checks before stopping Steam for a direct connection.
        return SteamResolverContext.statusProbe(() -> resolver.resolveAddress(address));
    }
}
