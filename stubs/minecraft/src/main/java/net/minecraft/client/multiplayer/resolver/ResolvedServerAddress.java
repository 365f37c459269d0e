// Stand-in for Minecraft's ResolvedServerAddress: a socket address a connection can be opened to.
package net.minecraft.client.multiplayer.resolver;

import java.net.InetSocketAddress;

public interface ResolvedServerAddress {
    InetSocketAddress asInetSocketAddress();

    static ResolvedServerAddress from(InetSocketAddress address) {
        return new ResolvedServerAddress() {
            @Override public InetSocketAddress asInetSocketAddress() { return address; }
        };
    }
}
