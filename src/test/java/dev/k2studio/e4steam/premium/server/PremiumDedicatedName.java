package dev.k2studio.e4steam.premium.server;

import java.nio.file.Path;

/** Test-only premium add-on: a server is named when its test sets e4steam.test.premiumName. */
public final class PremiumDedicatedName {
    private PremiumDedicatedName() {
    }

    public static String load(Path profile) {
        return System.getProperty("e4steam.test.premiumName");
    }
}
