// Stand-in for Minecraft's ServerNameResolver: the resolver every connection and status ping goes through.
package net.minecraft.client.multiplayer.resolver;

import java.util.Optional;

public class ServerNameResolver {
    public static final ServerNameResolver DEFAULT = new ServerNameResolver(ServerAddressResolver.SYSTEM);
    private final ServerAddressResolver resolver;

    public ServerNameResolver(ServerAddressResolver resolver) {
        this.resolver = resolver;
    }

    public Optional<ResolvedServerAddress> resolveAddress(ServerAddress address) {
        return this.resolver.resolve(address);
    }
}
