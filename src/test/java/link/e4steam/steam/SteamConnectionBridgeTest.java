/*
 * Drives SteamConnectionBridge over a real loopback socket pair, while RecordingRuntime queues
 * each call the bridge makes toward Steam as a string. Bytes the local application writes must
 * leave as "data" events, and data, fin or reset passed into the receive methods must reach the
 * application's socket. When the connection ends, the bridge must report closeUdpBridge and then
 * unregister, in that order, and close its socket. A half-close on both sides ends as a fin; an
 * abort on either side becomes a reset.
 */
package link.e4steam.steam;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SteamConnectionBridgeTest {
    /** Records what a bridge hands to Steam. */
    private static final class RecordingRuntime implements SteamBridgeRuntime {
        /**
         * A blocking queue lets the test thread wait for events that arrive from whatever thread
         * the bridge calls on.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        /**
         * LinkedBlockingQueue.add on an unbounded queue returns true, so every send reports
         * success to the bridge.
         */
        @Override public boolean sendData(SteamConnectionBridge connection, byte[] data) {
            return events.add("data " + new String(data, StandardCharsets.UTF_8));
        }

        @Override public boolean sendFin(SteamConnectionBridge connection) {
            return events.add("fin");
        }

        @Override public boolean sendReset(SteamConnectionBridge connection) {
            return events.add("reset");
        }

        @Override public void closeUdpBridge(SteamConnectionBridge connection) {
            events.add("close voice");
        }

        @Override public void unregister(SteamConnectionBridge connection) {
            events.add("unregister");
        }

        /**
         * Returns null after five seconds with no event, which makes the following assertEquals
         * fail instead of hang.
         */
        String next() throws InterruptedException {
            return events.poll(5, TimeUnit.SECONDS);
        }
    }

    /** [the application's socket, the bridge's socket] of one loopback connection. */
    private static Socket[] connectedPair(ServerSocket listener) throws IOException {
        Socket application = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
        // The read timeout keeps a read that never ends from blocking the test forever.
        application.setSoTimeout(5_000);
        // The connect succeeds before accept because the listener's backlog holds the pending
        // connection.
        return new Socket[] {application, listener.accept()};
    }

    @Test
    void bothEndsTravelAsFinAndCloseTheBridgeCleanly() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            Socket[] pair = connectedPair(listener);
            RecordingRuntime runtime = new RecordingRuntime();
            SteamConnectionBridge bridge = new SteamConnectionBridge(runtime, 7, 1, pair[1]);
            bridge.start();

            pair[0].getOutputStream().write("hello".getBytes(StandardCharsets.UTF_8));
            assertEquals("data hello", runtime.next());
            bridge.receive("world".getBytes(StandardCharsets.UTF_8));
            // The remote end alone must not tear the bridge down: the empty poll below proves no
            // fin, close or unregister followed it.
            bridge.receiveFin();
            // The remote end arrives after its data, as the end of the local stream.
            assertArrayEquals("world".getBytes(StandardCharsets.UTF_8), pair[0].getInputStream().readAllBytes());
            assertNull(runtime.events.poll(200, TimeUnit.MILLISECONDS));

            // The local half-close completes both directions, and only then do fin, close voice
            // and unregister appear, in that order.
            pair[0].shutdownOutput();
            assertEquals("fin", runtime.next());
            assertEquals("close voice", runtime.next());
            assertEquals("unregister", runtime.next());
            assertTrue(pair[1].isClosed());
            pair[0].close();
        }
    }

    @Test
    void errorsOnEitherSideTravelAsReset() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            // Remote failure: the local application sees its connection reset.
            Socket[] pair = connectedPair(listener);
            RecordingRuntime runtime = new RecordingRuntime();
            SteamConnectionBridge bridge = new SteamConnectionBridge(runtime, 7, 1, pair[1]);
            bridge.start();
            // A remote reset must reset the local socket, making the read throw, and tear the
            // bridge down without sending a reset back (the last poll stays empty).
            bridge.receiveReset();
            assertThrows(SocketException.class, () -> pair[0].getInputStream().read());
            assertEquals("close voice", runtime.next());
            assertEquals("unregister", runtime.next());
            assertNull(runtime.events.poll(200, TimeUnit.MILLISECONDS));

            // Local failure: the remote side is told.
            Socket[] second = connectedPair(listener);
            RecordingRuntime other = new RecordingRuntime();
            new SteamConnectionBridge(other, 7, 2, second[1]).start();
            // A linger of zero makes close send a TCP reset instead of a normal end, so the
            // bridge's read fails and it reports "reset" before tearing down.
            second[0].setSoLinger(true, 0);
            second[0].close();
            assertEquals("reset", other.next());
            assertEquals("close voice", other.next());
            assertEquals("unregister", other.next());
            assertTrue(second[1].isClosed());
        }
    }
}
