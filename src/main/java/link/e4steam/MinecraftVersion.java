package link.e4steam;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The running Minecraft version, read from the game's version.json. */
public final class MinecraftVersion {
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"");

    private MinecraftVersion() {
    }

    /**
     * Returns "unknown" when the game's version.json cannot be read.
     */
    public static String current() {
        try (InputStream input = MinecraftVersion.class.getResourceAsStream("/version.json")) {
            if (input == null) return "unknown";
            Matcher id = ID.matcher(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            return id.find() ? id.group(1) : "unknown";
        } catch (IOException unreadable) {
            return "unknown";
        }
    }
}
