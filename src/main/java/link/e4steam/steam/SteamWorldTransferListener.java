package link.e4steam.steam;

/**
 * Receives the world transfer channel. The runtime delivers a peer's packets only while accepts
 * says so, keeps the Steam session of a retained or expected peer open after its game connection
 * ends, and reports a lost peer or a stopped Steam.
 */
public interface SteamWorldTransferListener {
    boolean accepts(long peer);

    boolean retains(long peer);

    long[] expectedPeers();

    void packet(long peer, byte[] data);

    void disconnected(long peer);

    void stopped();
}
