package link.e4steam.steam;

/** Transport boundary shared by the Steam callback loop and bridge handles. */
interface SteamBridgeRuntime {
    boolean sendData(SteamConnectionBridge connection, byte[] data);

    boolean sendFin(SteamConnectionBridge connection);

    boolean sendReset(SteamConnectionBridge connection);

    /**
     * Datagrams are dropped unless a runtime overrides this.
     */
    default void sendDatagram(SteamUdpBridge bridge, byte[] payload) {
    }

    void closeUdpBridge(SteamConnectionBridge connection);

    void unregister(SteamConnectionBridge connection);
}
