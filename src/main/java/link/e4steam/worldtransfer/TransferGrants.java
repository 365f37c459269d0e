package link.e4steam.worldtransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;

/**
 * Records, per world UUID, which receipt this installation wrote for which Steam account. A receipt
 * in a world folder counts only when it matches that record, so a receipt file copied in from
 * elsewhere grants nothing.
 */
public final class TransferGrants {
    private final Path directory;

    public TransferGrants(Path directory) {
        this.directory = directory.resolve("grants");
    }

    /**
     * The grant is written before the receipt: a receipt without its grant never counts, while a
     * grant without its receipt has nothing to verify.
     */
    public void imported(Path world, TransferProtocol.Offer offer, long from, long to) throws IOException {
        if (!TransferProtocol.validSteam(from) || !TransferProtocol.validSteam(to)) throw new IOException("INVALID_TRANSFER_PEER");
        Files.createDirectories(directory);
        Properties values = new Properties();
        values.setProperty("origin", Long.toUnsignedString(offer.origin));
        values.setProperty("generation", Long.toString(offer.generation));
        values.setProperty("to", Long.toUnsignedString(to));
        // A later import of the same world replaces the earlier grant, so older copies of it stop
        // counting.
        TransferReceipt.store(grant(offer.worldId), values, "World transfer received by this installation");
        new TransferReceipt(offer.worldId, offer.origin, offer.generation).save(world);
    }

    /**
     * The world's receipt, when this installation granted exactly that origin and generation to
     * localSteam; otherwise null.
     */
    public TransferReceipt verified(Path world, long localSteam) throws IOException {
        TransferReceipt receipt = TransferReceipt.load(world.resolve(TransferReceipt.FILE));
        if (receipt == null || !TransferProtocol.validSteam(localSteam)) return null;
        Properties values = TransferReceipt.read(grant(receipt.worldId));
        if (values == null) return null;
        // Ids are compared as unsigned decimal strings, the same form imported writes.
        return Long.toUnsignedString(receipt.origin).equals(values.getProperty("origin"))
                && Long.toString(receipt.generation).equals(values.getProperty("generation"))
                && Long.toUnsignedString(localSteam).equals(values.getProperty("to")) ? receipt : null;
    }

    private Path grant(UUID world) {
        return directory.resolve(world + ".properties");
    }
}
