package link.e4steam.steam;

/**
 * Receives the world transfer channel. The runtime delivers a peer's packets only while accepts
 * says so and reports a lost peer. retains, expectedPeers and stopped are the engine's answers for
 * a runtime that closes idle Steam sessions or stops Steam; this runtime does neither, so it keeps
 * every session open and never calls them.
 */
public interface SteamWorldTransferListener {
    boolean accepts(long peer);

    boolean retains(long peer);

    long[] expectedPeers();

    void packet(long peer, byte[] data);

    void disconnected(long peer);

    void stopped();
}
