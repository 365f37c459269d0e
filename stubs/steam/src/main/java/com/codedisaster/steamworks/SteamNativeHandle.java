// Stands in for Steam (steamworks4j 1.9.0 backed by a loopback relay, see stub.steam.SteamRelay).
package com.codedisaster.steamworks;

public abstract class SteamNativeHandle {
    long handle;

    SteamNativeHandle(long handle) {
        this.handle = handle;
    }

    public static <T extends SteamNativeHandle> long getNativeHandle(T object) {
        return object.handle;
    }
}
