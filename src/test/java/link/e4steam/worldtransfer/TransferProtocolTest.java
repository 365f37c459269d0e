/*
 * Builds packets with TransferProtocol's encoders and feeds altered copies through decode and then
 * offer. Decode-level faults must yield INVALID_TRANSFER_PACKET; a packet that decodes but holds
 * no valid offer must yield INVALID_TRANSFER_OFFER. A good offer, a full data chunk and an
 * acknowledgement are then round-tripped, and validSteam is checked against several ids.
 */
package link.e4steam.worldtransfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

import link.e4steam.lan.LanSettings;

import org.junit.jupiter.api.Test;

class TransferProtocolTest {
    static final long ALICE = 76561197960287930L;
    private static final UUID ID = UUID.randomUUID();

    static TransferProtocol.Offer offer(String name, long origin, long generation) {
        return new TransferProtocol.Offer(ID, UUID.randomUUID(), name, "1.20.4", "mods", origin, generation,
                new LanSettings.Snapshot(true, false, 8, 25565, "creative", true));
    }

    private static void rejected(String code, byte[] packet) {
        IOException failure = assertThrows(IOException.class,
                () -> TransferProtocol.offer(TransferProtocol.decode(packet)));
        assertEquals(code, failure.getMessage());
    }

    @Test
    void decodeRejectsMalformedPackets() throws IOException {
        // An acknowledgement of type 7 carrying offset 5, the base for several malformed cases.
        byte[] ack = TransferProtocol.offset(7, ID, 5);
        // Cut to 16 bytes; below, a 4-byte payload, a negative offset, type 6 with 8 bytes, a
        // 24602-byte array and type byte 12 are also refused at decode.
        rejected("INVALID_TRANSFER_PACKET", Arrays.copyOf(ack, 16));
        rejected("INVALID_TRANSFER_PACKET", TransferProtocol.packet(7, ID, new byte[4]));
        rejected("INVALID_TRANSFER_PACKET", TransferProtocol.offset(7, ID, -1));
        rejected("INVALID_TRANSFER_PACKET", TransferProtocol.packet(6, ID, new byte[8]));
        rejected("INVALID_TRANSFER_PACKET", new byte[17 + 8 + 24577]);
        byte[] unknown = ack.clone();
        unknown[0] = 12;
        rejected("INVALID_TRANSFER_PACKET", unknown);

        byte[] good = TransferProtocol.offer(offer("World", ALICE, 2));
        // One byte short or one byte extra both invalidate the offer body, so its length must
        // match exactly.
        rejected("INVALID_TRANSFER_OFFER", Arrays.copyOf(good, good.length - 1));
        rejected("INVALID_TRANSFER_OFFER", Arrays.copyOf(good, good.length + 1));
        // An origin with bit 32 set, a name containing a section sign, and generation 0 are each
        // refused by offer.
        rejected("INVALID_TRANSFER_OFFER", TransferProtocol.offer(offer("World", ALICE + (1L << 32), 2)));
        rejected("INVALID_TRANSFER_OFFER", TransferProtocol.offer(offer("World\u00a7c", ALICE, 2)));
        rejected("INVALID_TRANSFER_OFFER", TransferProtocol.offer(offer("World", ALICE, 0)));
        // The acknowledgement decodes fine but is not an offer.
        rejected("INVALID_TRANSFER_OFFER", ack);

        TransferProtocol.Offer back = TransferProtocol.offer(TransferProtocol.decode(good));
        assertEquals(ID, back.id);
        assertEquals(2L, back.generation);
        assertEquals("creative", back.sharing.gameMode());
        byte[] chunk = new byte[24576];
        // A full 24576-byte chunk at offset 49152 (two chunks in) must fit in 24726 bytes, and
        // decode must keep that offset.
        byte[] data = TransferProtocol.data(ID, 49152, chunk, chunk.length);
        assertTrue(data.length <= 24726);
        assertEquals(49152L, TransferProtocol.dataOffset(TransferProtocol.decode(data)));
        // The acknowledgement's payload is offset 5 as an 8-byte big-endian long.
        assertArrayEquals(ByteBuffer.allocate(8).putLong(5).array(), TransferProtocol.decode(ack).payload);
    }

    @Test
    void onlyIndividualAccountsAreValid() {
        // ALICE is accepted; each of the four other ids below is refused.
        assertTrue(TransferProtocol.validSteam(ALICE));
        assertFalse(TransferProtocol.validSteam(0x0110000100000000L));
        assertFalse(TransferProtocol.validSteam(0x0170000000001234L));
        assertFalse(TransferProtocol.validSteam(0x0110000200001234L));
        assertFalse(TransferProtocol.validSteam(0x0210000100001234L));
    }
}
