// Stands in for Steam (steamworks4j 1.9.0 backed by a loopback relay, see stub.steam.SteamRelay).
package com.codedisaster.steamworks;

import stub.steam.RelayConnection;
import stub.steam.SteamRelay;

/** Friends are mutual: a pair is friends when either side lists the other in steam.friends. */
public class SteamFriends extends SteamInterface {
    public enum FriendFlags {
        Immediate
    }

    public enum FriendRelationship {
        None,
        Friend
    }

    public SteamFriends(SteamFriendsCallback callback) {
        super(RelayConnection.register(false, callback));
    }

    public int getFriendCount(FriendFlags friendFlags) {
        // Ignores friendFlags, unlike Steam, which counts only friends matching them.
        return friends().length;
    }

    public SteamID getFriendByIndex(int friend, FriendFlags friendFlags) {
        long[] friends = friends();
        return new SteamID(friend < 0 || friend >= friends.length ? 0 : friends[friend]);
    }

    public FriendRelationship getFriendRelationship(SteamID steamIDFriend) {
        for (long friend : friends()) {
            if (friend == steamIDFriend.handle) return FriendRelationship.Friend;
        }
        // Only None or Friend come back; Steam also reports blocked and pending requests.
        return FriendRelationship.None;
    }

    public String getFriendPersonaName(SteamID steamIDFriend) {
        RelayConnection connection = RelayConnection.get(false);
        SteamRelay.Frame reply = connection == null ? null : connection.call("persona", steamIDFriend.handle);
        return reply == null ? "" : reply.text(1);
    }

    private static long[] friends() {
        RelayConnection connection = RelayConnection.get(false);
        SteamRelay.Frame reply = connection == null ? null : connection.call("friends");
        if (reply == null) return new long[0];
        long[] friends = new long[reply.size() - 1];
        for (int i = 0; i < friends.length; i++) friends[i] = reply.number(i + 1);
        return friends;
    }
}
