// Stands in for the Linphone SDK (org.linphone...): plain Java, no network or audio; part of this project's stand-ins.
package org.linphone.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A text message of a ChatRoom. Sending goes InProgress, then Delivered (peer registered here) or NotDelivered. */
public class ChatMessage {
    public enum State {
        Idle, InProgress, Delivered, NotDelivered, FileTransferError, FileTransferDone, DeliveredToUser, Displayed,
        FileTransferInProgress;

        public int toInt() {
            return ordinal();
        }
    }

    private final ChatRoom room;
    private final String text;
    private final boolean outgoing;
    private final String messageId = Sip.newId();
    private final List<ChatMessageListener> listeners = new ArrayList<>();
    final Map<String, String> headers = new LinkedHashMap<>();
    private long time = System.currentTimeMillis() / 1000;
    private State state = State.Idle;
    boolean read;
    /** Bumped by each send, so the steps of an earlier one are dropped. */
    private int attempt;

    ChatMessage(ChatRoom room, String text, boolean outgoing) {
        this.room = room;
        this.text = text;
        this.outgoing = outgoing;
        this.read = outgoing;
    }

    public ChatRoom getChatRoom() {
        return room;
    }

    public String getText() {
        return text;
    }

    public String getMessageId() {
        return messageId;
    }

    /** Seconds since the epoch. */
    public long getTime() {
        synchronized (Sip.LOCK) {
            return time;
        }
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public boolean isRead() {
        synchronized (Sip.LOCK) {
            return read;
        }
    }

    public State getState() {
        synchronized (Sip.LOCK) {
            return state;
        }
    }

    public void addCustomHeader(String name, String value) {
        synchronized (Sip.LOCK) {
            headers.put(name, value);
        }
    }

    public void removeCustomHeader(String name) {
        synchronized (Sip.LOCK) {
            headers.remove(name);
        }
    }

    public String getCustomHeader(String name) {
        synchronized (Sip.LOCK) {
            return headers.get(name);
        }
    }

    public void addListener(ChatMessageListener listener) {
        synchronized (Sip.LOCK) {
            listeners.add(listener);
        }
    }

    public void removeListener(ChatMessageListener listener) {
        synchronized (Sip.LOCK) {
            listeners.remove(listener);
        }
    }

    /** Sends a message that was not delivered once more. */
    public void resend() {
        room.sendChatMessage(this);
    }

    /**
     * InProgress on the next iterate; on the first one a round trip (100 ms) later, Delivered with a copy in the
     * peer's room, or NotDelivered.
     */
    void sending() {
        int current = ++attempt;
        Core core = room.getCore();
        core.post(() -> {
            if (current != attempt || !room.isOpen()) {
                return;
            }
            time = System.currentTimeMillis() / 1000;
            setState(State.InProgress);
            long answered = System.currentTimeMillis() + 100;
            core.post(new Runnable() {
                @Override
                public void run() {
                    if (current != attempt || !room.isOpen()) {
                        return;
                    }
                    if (System.currentTimeMillis() < answered) {
                        core.post(this);
                        return;
                    }
                    ProxyConfig peer = Sip.findRegistered(room.getPeerAddress());
                    if (peer == null || !core.isNetworkReachable()) {
                        setState(State.NotDelivered);
                        return;
                    }
                    setState(State.Delivered);
                    peer.core().receive(peer.getIdentityAddress(), room.getLocalAddress(), ChatMessage.this);
                }
            });
        });
    }

    private void setState(State newState) {
        state = newState;
        List<ChatMessageListener> targets = new ArrayList<>(listeners);
        room.getCore().deliver(() -> {
            for (ChatMessageListener listener : targets) {
                listener.onMsgStateChanged(this, newState);
            }
        });
    }
}
