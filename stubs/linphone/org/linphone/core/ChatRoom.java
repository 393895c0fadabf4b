// Stands in for the Linphone SDK (org.linphone...): plain Java, no network or audio; part of this project's stand-ins.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

/** A basic one-to-one room of a Core between a local and a peer address, holding its history in memory. */
public class ChatRoom {
    private static final int CAPABILITIES = ChatRoomCapabilities.Basic.toInt() | ChatRoomCapabilities.OneToOne.toInt();

    private final Core core;
    private final Address localAddress;
    private final Address peerAddress;
    /** Oldest first. */
    final List<ChatMessage> history = new ArrayList<>();

    ChatRoom(Core core, Address localAddress, Address peerAddress) {
        this.core = core;
        this.localAddress = localAddress;
        this.peerAddress = peerAddress;
    }

    boolean isBetween(Address local, Address peer) {
        return localAddress.key().equals(local.key()) && peerAddress.key().equals(peer.key());
    }

    boolean isOpen() {
        return core.rooms.contains(this);
    }

    Core getCore() {
        return core;
    }

    public Address getLocalAddress() {
        return localAddress;
    }

    public Address getPeerAddress() {
        return peerAddress;
    }

    public Participant getMe() {
        return new Participant(localAddress);
    }

    public Participant[] getParticipants() {
        return new Participant[] {new Participant(peerAddress)};
    }

    public boolean hasCapability(int mask) {
        return (CAPABILITIES & mask) != 0;
    }

    public ChatRoomSecurityLevel getSecurityLevel() {
        return ChatRoomSecurityLevel.ClearText;
    }

    public ChatMessage createMessage(String text) {
        return new ChatMessage(this, text, true);
    }

    public void sendChatMessage(ChatMessage message) {
        synchronized (Sip.LOCK) {
            if (!history.contains(message)) {
                history.add(message);
            }
            message.sending();
        }
    }

    /** Index 0 is the newest message, both ends included; returned oldest first. */
    public ChatMessage[] getHistoryRange(int begin, int end) {
        synchronized (Sip.LOCK) {
            int size = history.size();
            int from = Math.max(0, size - 1 - end);
            int to = Math.min(size, size - begin);
            return from < to ? history.subList(from, to).toArray(new ChatMessage[0]) : new ChatMessage[0];
        }
    }

    public int getUnreadMessagesCount() {
        synchronized (Sip.LOCK) {
            int count = 0;
            for (ChatMessage message : history) {
                if (!message.read) {
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * Only sets the read flags here; the SDK's markAsRead also sends displayed notifications for
     * the unread messages when its notification policy allows it.
     */
    public void markAsRead() {
        synchronized (Sip.LOCK) {
            for (ChatMessage message : history) {
                message.read = true;
            }
        }
    }

    /**
     * Removes the message only from this in-memory history; the SDK also deletes it from the
     * history it stores.
     */
    public void deleteMessage(ChatMessage message) {
        synchronized (Sip.LOCK) {
            history.remove(message);
        }
    }
}
