// Stand-in for Minecraft's ServerAddress: host and port parsed from what the player typed.
package net.minecraft.client.multiplayer.resolver;

public final class ServerAddress {
    private final String host;
    private final int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() { return host; }

    public int getPort() { return port; }

    /** "host", "host:port" or "[ipv6]:port"; a bad port falls back to 25565. */
    public static ServerAddress parseString(String text) {
        String value = text.trim();
        String host = value;
        int port = 25565;
        int colon = value.lastIndexOf(':');
        boolean bracketed = value.startsWith("[") && value.contains("]");
        if (colon > 0 && (!bracketed || colon > value.indexOf(']')) && (bracketed || value.indexOf(':') == colon)) {
            host = value.substring(0, colon);
            // A port such as 70000 is kept as is here, while Minecraft parses with Guava's
            // HostAndPort and returns its invalid address for such text.
            try { port = Integer.parseInt(value.substring(colon + 1)); }
            catch (NumberFormatException invalid) { port = 25565; }
        }
        if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
        return new ServerAddress(host, port);
    }

    @Override public String toString() { return host + ":" + port; }
}
