/*
 * Records and checks, per world UUID, the owner and custodian Steam IDs a world was handed
 * between, as one small properties file in a single directory. delegated writes the pair to
 * "<world>.properties" through a temporary file and an atomic rename, so a reader sees either the
 * previous record or the complete new one. permits reads that file back and answers true only when
 * both IDs match exactly; any missing, oversized, linked or unreadable record gives false instead
 * of an exception.
 */
package link.e4steam.worldtransfer;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.UUID;

public final class HandoffHistory {
    private final Path directory;

    public HandoffHistory(Path directory) {
        this.directory = directory;
    }

    public void delegated(UUID world, long owner, long custodian) throws IOException {
        if (!TransferProtocol.validSteam(owner) || !TransferProtocol.validSteam(custodian) || owner == custodian)
                throw new IOException("INVALID_TRANSFER_PEER");
        Files.createDirectories(directory);
        Properties values = new Properties();
        values.setProperty("owner", Long.toUnsignedString(owner));
        values.setProperty("custodian", Long.toUnsignedString(custodian));
        Path temporary = Files.createTempFile(directory, ".delegated-", ".tmp");
        try {
            try (Writer writer = Files.newBufferedWriter(temporary)) {
                values.store(writer, "Return consent for a world sent by this installation");
            }
            // After a successful rename the temporary file is gone and deleteIfExists does
            // nothing; if writing or moving fails, the finally block removes the leftover file.
            Files.move(temporary, directory.resolve(world + ".properties"), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally { Files.deleteIfExists(temporary); }
    }

    public boolean permits(UUID world, long steamId, long custodian) {
        Path file = directory.resolve(world + ".properties");
        try {
            // Links are not followed and anything over 2048 bytes is refused before Properties
            // parses it.
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.size(file) > 2048)
                    return false;
            Properties values = new Properties();
            try (Reader reader = Files.newBufferedReader(file)) { values.load(reader); }
            // Both IDs are compared as unsigned decimal strings, the same form delegated writes,
            // so IDs with the top bit set still match.
            return Long.toUnsignedString(steamId).equals(values.getProperty("owner"))
                    && Long.toUnsignedString(custodian).equals(values.getProperty("custodian"));
        } catch (IOException | IllegalArgumentException failure) { return false; }
    }
}
