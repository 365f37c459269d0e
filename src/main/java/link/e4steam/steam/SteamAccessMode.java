package link.e4steam.steam;

import com.codedisaster.steamworks.SteamMatchmaking;

/** Who may join a hosted world over Steam; each mode is the type of the world's lobby. */
public enum SteamAccessMode {
    FRIENDS_ONLY(SteamMatchmaking.LobbyType.FriendsOnly);

    final SteamMatchmaking.LobbyType lobbyType;

    SteamAccessMode(SteamMatchmaking.LobbyType lobbyType) {
        this.lobbyType = lobbyType;
    }
}
