/*
 * Intercepts client-side server address resolution so hosts in the mod's Steam address formats
 * resolve to a local endpoint instead of going through the normal resolver. Each host is tried
 * against three parsers. A host matching none resolves normally, but if a real connection is
 * starting, Steam is first stopped through E4steamClient. A matching host gets a named-world,
 * Steam-peer or dedicated bridge, and its local address is returned. Any other context, or an
 * IOException, gives an empty result.
 */
package link.e4steam.mixin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Optional;

import link.e4steam.E4steamClient;
import link.e4steam.MinecraftUiCompat;
import link.e4steam.steam.SteamAddress;
import link.e4steam.steam.SteamClientBridge;
import link.e4steam.steam.SteamDedicatedAddress;
import link.e4steam.steam.SteamDedicatedClientBridge;
import link.e4steam.steam.SteamNamedAddress;
import link.e4steam.steam.SteamNamedConnectionFailure;
import link.e4steam.steam.SteamResolverContext;
import link.e4steam.steam.SteamRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.multiplayer.resolver.ResolvedServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerAddressResolver;
import net.minecraft.client.multiplayer.resolver.ServerNameResolver;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ServerNameResolver.class)
public class ServerNameResolverMixin {
	// Steam endpoints resolve to a local bridge opened on each connection attempt, never during a status probe.
	@Redirect(
		method = "resolveAddress(Lnet/minecraft/client/multiplayer/resolver/ServerAddress;)Ljava/util/Optional;",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/client/multiplayer/resolver/ServerAddressResolver;resolve(Lnet/minecraft/client/multiplayer/resolver/ServerAddress;)Ljava/util/Optional;"
		)
	)
	private Optional<ResolvedServerAddress> e4steam$resolveSteamAddress(ServerAddressResolver instance, ServerAddress serverAddress) {
		Optional<SteamAddress> steamAddress = SteamAddress.tryParse(serverAddress.getHost());
		Optional<SteamDedicatedAddress> dedicatedAddress = SteamDedicatedAddress.tryParse(serverAddress.getHost());
		Optional<String> namedAddress = SteamNamedAddress.tryParse(serverAddress.getHost());
		// The host is not in any Steam format.
		if (steamAddress.isEmpty() && dedicatedAddress.isEmpty() && namedAddress.isEmpty()) {
			Minecraft minecraft = Minecraft.getInstance();
			if (!SteamResolverContext.isStatusProbe()
			    && MinecraftUiCompat.currentScreen(minecraft) instanceof ConnectScreen) {
				// Guarded by the same probe and ConnectScreen test, so a server-list ping or other
				// resolution does not stop Steam.
				E4steamClient.stopSteamForDirectServerConnection();
			}
			return instance.resolve(serverAddress);
		}

		Minecraft minecraft = Minecraft.getInstance();
		if (!SteamResolverContext.isStatusProbe()
		    && MinecraftUiCompat.currentScreen(minecraft) instanceof ConnectScreen) {
			// The screen is captured once, so both the waiting check and the failure record refer
			// to this attempt's screen, compared by reference.
			Object connectingScreen = MinecraftUiCompat.currentScreen(minecraft);
			// Opening a named world only keeps waiting while this connect screen is still shown.
			try {
				// Precedence is named address, then Steam address, then dedicated address. A host
				// that parses as more than one kind uses the first match in that order.
				InetSocketAddress localAddress = namedAddress.isPresent()
					? SteamRuntime.get().openNamedWorld(
						namedAddress.get(),
						() -> MinecraftUiCompat.currentScreen(minecraft) == connectingScreen)
					: steamAddress.isPresent()
						? SteamClientBridge.open(steamAddress.get())
						: SteamDedicatedClientBridge.open(dedicatedAddress.get());
				return Optional.of(ResolvedServerAddress.from(localAddress));
			} catch (IOException exception) {
				if (namedAddress.isPresent()) {
					// Only named-world failures keep their message, stored against the connect
					// screen of this attempt.
					SteamNamedConnectionFailure.remember(connectingScreen, exception.getMessage());
				}
				E4steamClient.LOGGER.error("Failed to create the local Steam bridge for an e4steam endpoint", exception);
				// An empty result leaves the connection attempt without an address to connect to.
				return Optional.empty();
			}
		}
		// A Steam-format host resolved outside an actual connect attempt opens no bridge and
		// resolves to nothing.
		return Optional.empty();
	}
}
