// Stands in for the Linphone SDK (org.linphone...): plain Java, no network or audio; part of this project's stand-ins.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

public class FriendList {
    private final List<Friend> friends = new ArrayList<>();
    private final List<FriendListListener> listeners = new ArrayList<>();
    private String displayName;

    FriendList() {
    }

    String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * A friend already in the list is skipped without any report, and nothing is returned, unlike
     * the Linphone SDK, whose addFriend returns a status.
     */
    public synchronized void addFriend(Friend friend) {
        if (!friends.contains(friend)) {
            friends.add(friend);
            friend.lists.add(this);
        }
    }

    synchronized void removeFriend(Friend friend) {
        friends.remove(friend);
        friend.lists.remove(this);
    }

    public synchronized Friend findFriendByRefKey(String refKey) {
        for (Friend friend : friends) {
            if (refKey != null && refKey.equals(friend.getRefKey())) {
                return friend;
            }
        }
        return null;
    }

    public synchronized Friend[] getFriends() {
        return friends.toArray(new Friend[0]);
    }

    public synchronized void addListener(FriendListListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(FriendListListener listener) {
        listeners.remove(listener);
    }
}
