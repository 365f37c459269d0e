package link.e4steam;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LaunchTest {
    @Test
    void clientStartsWithEveryMixinApplied(@TempDir Path gameDir) throws Exception {
        Set<String> configured = new TreeSet<>();
        try (Reader reader = new InputStreamReader(
                LaunchTest.class.getResourceAsStream("/e4steam.mixins.json"), StandardCharsets.UTF_8)) {
            JsonObject config = new JsonParser().parse(reader).getAsJsonObject();
            for (String side : new String[] {"mixins", "client"})
                for (JsonElement mixin : config.getAsJsonArray(side)) configured.add(mixin.getAsString());
        }
        try (GameProcess client = GameProcess.client(gameDir, "Alex", Map.of())) {
            String applied = client.expect("^mixins applied: ", 10_000).substring("mixins applied: ".length());
            assertEquals(configured, new TreeSet<>(Set.of(applied.split(", "))));
        }
    }
}
