/*
 * Stores boolean options in a properties file under the game directory, reading the file fresh on
 * every get and rewriting it whole on every set. Each BooleanOption is bound to one key, with a
 * fallback used when that key is absent. Read and write failures are logged rather than thrown, so
 * callers always get a value.
 */
package link.e4steam;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

/** The mod's persisted options, kept in config/e4steam.properties of the game directory. */
public final class Config {
    /**
     * The single shared instance; the private constructor keeps other code from making a second
     * one.
     */
    public static final Config INSTANCE = new Config();

    /** Hosting over Steam runs only while this is on. */
    public final BooleanOption hostEnabled = new BooleanOption("hostEnabled", true);

    private Config() {
    }

    private static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve("config/e4steam.properties");
    }

    public final class BooleanOption {
        private final String key;
        private final boolean fallback;

        BooleanOption(String key, boolean fallback) {
            this.key = key;
            this.fallback = fallback;
        }

        /**
         * Only a missing key yields the fallback. Any stored text other than "true", ignoring
         * case, parses as false.
         */
        public synchronized boolean getValue() {
            String value = read().getProperty(key);
            return value == null ? fallback : Boolean.parseBoolean(value);
        }

        /**
         * Loads the whole file first, so the other keys it holds are written back along with this
         * one.
         */
        public synchronized void setValue(boolean value) {
            Properties values = read();
            values.setProperty(key, Boolean.toString(value));
            try {
                // Creates the config directory when it is missing, since newOutputStream does not
                // create parent directories.
                Files.createDirectories(file().getParent());
                try (OutputStream output = Files.newOutputStream(file())) {
                    values.store(output, "e4steam options");
                }
            } catch (IOException failure) {
                E4steamClient.LOGGER.warn("Could not save e4steam options", failure);
            }
        }
    }

    /**
     * A missing file gives an empty set, so every option reads as its fallback.
     */
    private static Properties read() {
        Properties values = new Properties();
        if (Files.isRegularFile(file())) {
            try (InputStream input = Files.newInputStream(file())) {
                values.load(input);
            } catch (IOException failure) {
                E4steamClient.LOGGER.warn("Could not read e4steam options", failure);
            }
        }
        return values;
    }
}
