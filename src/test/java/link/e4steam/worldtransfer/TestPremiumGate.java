package link.e4steam.worldtransfer;

import net.fabricmc.api.ClientModInitializer;

/** Test only (listed by src/test/resources/fabric.mod.json): opens the premium gate in a game process started with -De4steam.test.premium=true. */
public final class TestPremiumGate implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        if (Boolean.getBoolean("e4steam.test.premium")) WorldTransferClient.premiumGate(() -> { });
    }
}
