package link.e4steam;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LaunchTest {
    /** The launcher exits with status 1 unless every mixin e4steam.mixins.json lists for the client applied. */
    @Test
    void clientStartsWithEveryMixinApplied(@TempDir Path gameDir) {
        try (GameProcess client = GameProcess.client(gameDir, "Alex", Map.of())) {
            client.expect("^mixins applied: \\w", 10_000);
        }
    }
}
