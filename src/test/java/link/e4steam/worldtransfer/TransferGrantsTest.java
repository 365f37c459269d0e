package link.e4steam.worldtransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Checks that TransferGrants, built on a config folder, records an imported offer as a receipt for
 * the world. The receipt is honoured only for the recipient, only in the same installation, and
 * only for the latest import of a given world id.
 */
class TransferGrantsTest {
    private static final long ALICE = TransferProtocolTest.ALICE, BOB = ALICE + 1;

    @Test
    void onlyReceiptsThisInstallationGrantedCount(@TempDir Path root) throws IOException {
        Path world = Files.createDirectories(root.resolve("saves/world"));
        TransferGrants grants = new TransferGrants(root.resolve("config"));
        TransferProtocol.Offer offer = TransferProtocolTest.offer("World", ALICE, 3);
        grants.imported(world, offer, ALICE, BOB);
        TransferReceipt receipt = grants.verified(world, BOB);
        assertEquals(offer.worldId, receipt.worldId);
        assertEquals(ALICE, receipt.origin);
        assertEquals(3L, receipt.generation);
        // The receipt is for BOB, the recipient, so the origin ALICE gets none.
        assertNull(grants.verified(world, ALICE));

        // The same receipt file copied into another installation's world grants nothing there.
        Path copy = Files.createDirectories(root.resolve("other/saves/world"));
        Files.copy(world.resolve("e4steam-world-transfer.properties"), copy.resolve("e4steam-world-transfer.properties"));
        // Verification also needs the state under the installation's own config folder, which the
        // other installation lacks, so a copied receipt is rejected there.
        assertNull(new TransferGrants(root.resolve("other/config")).verified(copy, BOB));

        // A later import of the world replaces the grant, so the older generation's receipt stops counting.
        Path newer = Files.createDirectories(root.resolve("saves/newer"));
        // Same offer id and world id but generation 4, imported into a different world.
        grants.imported(newer, new TransferProtocol.Offer(offer.id, offer.worldId, "World", "1.20.4", "mods", ALICE, 4,
                offer.sharing), ALICE, BOB);
        assertNull(grants.verified(world, BOB));
        assertEquals(4L, grants.verified(newer, BOB).generation);
    }
}
