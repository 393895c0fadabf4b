/*
 * Holds one chat entry's display state: content type, direction, delivery state, text, timestamp,
 * the linked native ChatMessage and room, and, for day-header items, the messages grouped under
 * that header. Items order by timestamp through compareTo. Conversation keeps them in one list and
 * moves each into and out of its day header with addToGroup and removeFromGroup. Every constructor
 * takes uuid from CommonHelper.timestampNow() at creation time, not from the native message.
 */
package com.drabenia.eqall.chat2;

import com.drabenia.eqall.util2.CommonHelper;
import com.drabenia.eqall.util2.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.linphone.core.ChatMessage;
import org.linphone.core.ChatRoom;

public class ChatMessageItem implements Comparable<ChatMessageItem> {
    private Conversation conversation;
    private Direction direction;
    private MessageState status;
    private ContentType type;
    private String text;
    private long timestamp;
    private String uuid;
    private String messageId;
    private ChatMessage message;
    private boolean groupHeader;

    private boolean pending;
    /**
     * Members of this item's day group. addToGroup fills it only when groupHeader is true, and
     * keeps headers and duplicates out of it.
     */
    private List<ChatMessageItem> groupedMessages = new ArrayList<>();
    private ChatRoom room;

    public ChatMessageItem(ContentType type, ChatMessage message, Direction direction, long timestamp,
                           String text, boolean read, MessageState status, String messageId, Conversation conversation) {
        this.type = type;
        this.message = message;
        this.direction = direction;
        this.timestamp = timestamp;

        // Null text is stored as "", so callers of getText need no null check here. The third
        // constructor stores text as given, and the second leaves it null.
        this.text = text == null
                ? "" : text;
        this.status = status;
        this.messageId = messageId;
        this.conversation = conversation;
        pending = false;

        initUuid();
    }

    public ChatMessageItem(ContentType type, Direction direction, MessageState status,
                           long timestamp, Conversation conversation) {
        this.type = type;
        this.direction = direction;

        this.status = status;
        this.timestamp = timestamp;
        this.conversation = conversation;
        uuid = CommonHelper.timestampNow();
        pending = false;
    }

    public ChatMessageItem(ContentType type, ChatMessage message, Direction direction,
                           long timestamp, String text, boolean groupHeader) {
        this.type = type;
        this.message = message;
        this.direction = direction;
        this.timestamp = timestamp;

        this.text = text;
        uuid = CommonHelper.timestampNow();
        pending = false;
    }

    private void initUuid() {
        uuid = CommonHelper.timestampNow();
    }

    public void setConversation(Conversation c) {
        conversation = c;
    }

    public void setText(String t) {
        // Null and empty input both store "", the same as the first constructor.
        if (StringUtils.isNullOrEmpty(t)) {
            text = "";
        } else {
            text = t;
        }
    }

    public void setMessage(ChatMessage m) {
        message = m;
    }
    public void setRoom(ChatRoom r) { room = r; }

    public void setStatus(MessageState status) {
        this.status = status;
    }

    public void setMessageId(String id) {
        messageId = id;
    }

    public void setPending(boolean p ) {
        pending = p;
    }

    public void clearGroup() {
        if (groupedMessages != null) {
            groupedMessages.clear();
        }
    }

    /**
     * Orders by timestamp alone, ascending, so two different items with the same timestamp compare
     * as equal. Example: an item at 100 compared with one at 200 gives -1.
     */
    @Override
    public int compareTo(ChatMessageItem o) {
        if (timestamp == o.getTimestamp()) {
            return 0;
        }
        return timestamp < o.getTimestamp() ? -1 : 1;
    }

    public Conversation getConversation() { return conversation; }

    public String getText() {
        return text;
    }

    public Direction getDirection() { return direction; }
    public ContentType getType() { return type; }
    public String getUuid() { return uuid; }
    public long getTimestamp() { return timestamp; }
    public ChatMessage getMessage() { return message; }
    public ChatRoom getRoom() { return room; }

    public MessageState getStatus() { return status; }

    /**
     * Re-reads the state of the linked ChatMessage, maps its int through MessageState.fromInt and
     * caches the result in status. It needs message to be non-null, and Conversation.removeMessage
     * sets it to null.
     */
    public MessageState refreshStatus() {
        status = MessageState.fromInt(message.getState().toInt());
        return status;
    }
    public String getMessageId() { return messageId; }

    public void addToGroup(ChatMessageItem message) {
        // Does nothing unless this item is a header. Headers are never nested, and a message that
        // is already in the group is not added a second time.
        if (!groupHeader || message.isGroupHeader() || groupedMessages.contains(message)) {
            return;
        }
        groupedMessages.add(message);
    }
    public boolean isOutgoing() { return getDirection() == Direction.Outgoing; }
    public boolean isGroupHeader() { return groupHeader; }
    public boolean isPending() { return pending; }
    public void removeFromGroup(ChatMessageItem message) {
        // Uses the same guards as addToGroup, so a non-header caller or a message not in the group
        // is left unchanged.
        if (!groupHeader || message.isGroupHeader() || !groupedMessages.contains(message)) {
            return;
        }
        groupedMessages.remove(message);
    }

}
