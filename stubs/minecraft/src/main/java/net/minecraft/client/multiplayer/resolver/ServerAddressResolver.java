// Stand-in for Minecraft's ServerAddressResolver: host name lookup through the system resolver.
package net.minecraft.client.multiplayer.resolver;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Optional;

@FunctionalInterface
public interface ServerAddressResolver {
    ServerAddressResolver SYSTEM = address -> {
        try {
            InetAddress host = InetAddress.getByName(address.getHost());
            return Optional.of(ResolvedServerAddress.from(new InetSocketAddress(host, address.getPort())));
        } catch (UnknownHostException unknown) {
            return Optional.empty();
        }
    };

    Optional<ResolvedServerAddress> resolve(ServerAddress address);
}
