// Stands in for Steam (steamworks4j 1.9.0 backed by a loopback relay, see stub.steam.SteamRelay).
package com.codedisaster.steamworks;

public class SteamException extends Exception {
    public SteamException(String message) {
        super(message);
    }
}
