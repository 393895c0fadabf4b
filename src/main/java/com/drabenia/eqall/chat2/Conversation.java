package com.drabenia.eqall.chat2;

import android.widget.RelativeLayout;

import com.drabenia.eqall.contact.ContactManager;
import com.drabenia.eqall.contact.PersonalContact;
import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.util2.CommonHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import framework.common.util.CameraUtils;

import org.linphone.contacts.views.ContactAvatar;
import org.linphone.core.Address;
import org.linphone.core.ChatRoom;
import org.linphone.core.ChatRoomCapabilities;
import org.linphone.core.Participant;
import org.linphone.core.tools.Log;

/**
 * Chat with one remote contact that may span several ChatRooms. The messages list mixes day header
 * items with real messages, and most scans skip the headers.
 */
public class Conversation {

    private ChatMessageItem lastMessage;
    private Object userData;
    private int selectedIndex;
    private int unreadCount;
    private boolean typing;
    private List<ChatMessageItem> messages;
    private boolean loaded;
    private PersonalContact remoteContact;
    private AccountEntity database;
    private boolean active;
    private ChatRoomCapabilities capabilities;
    private List<ChatRoom> chatRooms;
    private long lastTimestamp;
    /** Messages counted by IncomingMessageTask; -1 until the first one. */
    private int messageCount = -1;

    /**
     * The remote contact starts with an empty name; setRemoteContact replaces it when a contact is
     * known.
     */
    public Conversation(AccountEntity database, String remoteUri) {
        this.database = database;
        chatRooms = new ArrayList<>();

        active = false;
        reset();
        setRemoteContactFromStrings("", remoteUri);
    }

    private void reset() {
        selectedIndex = -1;
        loaded = false;
        messages = new ArrayList<>();
    }

    public void onSubjectChanged(String s) {
        // empty hook, may be overridden
    }

    public void setLastMessage(ChatMessageItem lastMessage) {
        this.lastMessage = lastMessage;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }


    public void setUserData(Object userData) {
        this.userData = userData;
    }

    /**
     * With an empty list or only headers, lastMessage is left as it was. Otherwise the newest
     * non-header item becomes lastMessage and its text goes to onSubjectChanged.
     */
    public void selectLatestMessage() {

        if (messages.size() == 0) {
            return;
        }
        ChatMessageItem item = null;

        List<ChatMessageItem> prohibitedItems = new ArrayList<>();
        for(ChatMessageItem m : messages) {
            if(!m.isGroupHeader()) {
                prohibitedItems.add(m);
            }
        }

        // Reversing compareTo puts the newest timestamp first. Collections.sort is stable, so
        // among equal timestamps the one earliest in messages wins.
        Collections.sort(prohibitedItems, Collections.<ChatMessageItem>reverseOrder());
        if (!prohibitedItems.isEmpty()) {

            item = prohibitedItems.get(0);
        }

        if (item != null) {

            item.getDirection();
            item.getText();
            lastTimestamp = item.getTimestamp();

            CommonHelper.truncateToDay(lastTimestamp);

            List<ChatMessageItem> notGrouped = new ArrayList<>();
            for(ChatMessageItem message : messages) {
                if (!message.isGroupHeader()) {
                    notGrouped.add(message);
                }
            }
            setLastMessage(item);
            onSubjectChanged(item.getText());
        }
    }

    /**
     * Timestamps are in seconds, hence the * 1000. The day is compared in the local time zone; the
     * first header of the item's day takes the item.
     */
    public void attachToDayGroup(ChatMessageItem item) {


        ChatMessageItem header;
        List<ChatMessageItem> dayGroup = new ArrayList<>();
        for (ChatMessageItem message : messages) {
            if (message.isGroupHeader()) {
                Date time = new Date(message.getTimestamp() * 1000);
                Date timeToEmit = new Date(item.getTimestamp() * 1000);
                if (time.getYear() == timeToEmit.getYear() && time.getMonth() == timeToEmit.getMonth() && time.getDate() == timeToEmit.getDate()) {
                    dayGroup.add(message);
                }
            }
        }

        header = dayGroup.isEmpty() ? null : dayGroup.get(0);
        if (header != null) {
            header.addToGroup(item);

        }

    }

    /**
     * Appends only; grouping under a day header is done by attachToDayGroup.
     */
    public void addMessage(ChatMessageItem item, boolean showDate) {

        messages.add(item);


    }

    /**
     * Rooms already present by equals are not added again.
     */
    public void addChatRoom(ChatRoom room) {
        for (ChatRoom room1 : chatRooms) {
            if (room1.equals(room)) {
                return;
            }
        }
        chatRooms.add(room);
        Log.i("Total ",  chatRooms.size(), "native chats for " , getRemoteContact().getLabel());
    }

    public boolean isActive() {
        return active;
    }

    /**
     * True while the conversation is shown; messages arriving then are not counted as unread.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public int getMessageCount() { return messageCount; }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public void setLastMessageTime(long lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
    }

    /**
     * The item is taken out of its day group before it leaves messages. A header left with nothing
     * else is removed too, and lastMessage is then recomputed.
     */
    public void removeMessage(ChatMessageItem chatMessageItem) {
        if (messages == null) {
            return;
        }
        chatMessageItem.clearGroup();
        detachFromDayGroup(chatMessageItem);
        messages.remove(chatMessageItem);
        chatMessageItem.setMessage(null);
        if (messages.size() == 1 && messages.get(0).isGroupHeader()) {    // contains only header
            messages.get(0).clearGroup();
            messages.remove(messages.get(0));
            Date date = new Date(0);
        }

        selectLatestMessage();
    }

    public void detachFromDayGroup(ChatMessageItem item) {
        ChatMessageItem header;
        List<ChatMessageItem> dayGroup = new ArrayList<>();
        for (ChatMessageItem message : messages) {
            if (message.isGroupHeader()) {
                Date time = new Date(message.getTimestamp() * 1000);
                Date timeToEmit = new Date(item.getTimestamp() * 1000);
                if (time.getYear() == timeToEmit.getYear() && time.getMonth() == timeToEmit.getMonth() && time.getDate() == timeToEmit.getDate()) {
                    dayGroup.add(message);
                }
            }
        }

        header = dayGroup.isEmpty() ? null : dayGroup.get(0);
        if (header != null) {
            header.removeFromGroup(item);
        }


    }



    public AccountEntity getDatabase() { return  database; }

    public ChatRoomCapabilities getCapabilities() { return capabilities; }

    public List<ChatMessageItem> getMessages() { return messages; }

    public PersonalContact getRemoteContact() { return remoteContact; }
    /**
     * Only from is clamped to the size. to is not, so subList throws IndexOutOfBoundsException if
     * to exceeds the size or is below from. The result is a view backed by messages.
     */
    public List<ChatMessageItem> getMessagesRange(int from, int to) {

        if (from >= messages.size()) {
            from = messages.size();
        }

        return messages.subList(from,to);
    }
    public ChatMessageItem getLastMessage() { return lastMessage; }
    public int getSelectedIndex() { return selectedIndex; }


    /**
     * Counts every non-header item, newest to oldest; no read state is consulted.
     */
    public int countUnreadMessages() {
        int unreadCount = 0;
        for(int index = messages.size() - 1; index >= 0; index-- ) {
            ChatMessageItem item = messages.get(index);
            if(item.isGroupHeader()) {
                continue;
            }
            unreadCount++;
        }
        return unreadCount;
    }

    public List<ChatRoom> getChatRooms() {
        return chatRooms;
    }
    public int getUnreadCount() { return  unreadCount; }

    public Object getUserData() { return userData; }

    /**
     * True only when the capability bits equal the argument exactly, not when they merely include
     * it.
     */
    public boolean hasCapability(int capabilities) {
        ChatRoomCapabilities cap = getCapabilities();

        if (cap == null) {
            return false;
        }
        return getCapabilities().toInt() == capabilities;
    }

    public boolean isLoaded() { return loaded; }
    public boolean isTyping() { return this.typing; }

    /**
     * Every native room is marked read before the local count is zeroed.
     */
    public void markAllRead() {
        for (ChatRoom r : chatRooms) {
            r.markAsRead();
        }
        setUnreadCount(0);
    }

    public boolean hasUnreadFrom(String contact) {
        for(int index = messages.size() - 1; index >= 0; index-- ) {
            ChatMessageItem item = messages.get(index);
            if(item.isGroupHeader()) {
                continue;
            }
            if(item.getMediaPath().equals(contact)) {
                return true;
            }

        }
        return false;
    }

    /**
     * Uses only the first chat room, so chatRooms must not be empty, and draws nothing unless that
     * room is one-to-one. Basic rooms look the contact up by peer address, others by first
     * participant. Without a match, a name derived from the address is drawn.
     */
    public void showAvatar(RelativeLayout parent) {
        ChatRoom room = chatRooms.get(0);
        if (room.hasCapability(ChatRoomCapabilities.OneToOne.toInt())) {
            PersonalContact localContact = null;
            Address remoteAddress = null;
            if (room.hasCapability(ChatRoomCapabilities.Basic.toInt())) {
                localContact = ContactManager.getInstance().findContactFromAddress(room.getPeerAddress());

            } else {
                Participant[] p = room.getParticipants();
                if (p != null && p.length > 0) {

                    localContact = ContactManager.getInstance().findContactFromAddress(p[0].getAddress());
                }
            }
            if (localContact != null) {
                if (room.hasCapability(ChatRoomCapabilities.Encrypted.toInt())) {
                    ContactAvatar.displayContactAvatar(localContact, room.getSecurityLevel(), parent, false);
                } else {
                    ContactAvatar.displayContactAvatar(localContact, parent, false);
                }
            } else {
                if (room.hasCapability(ChatRoomCapabilities.Encrypted.toInt())) {
                    Participant[] r = room.getParticipants();
                    if (r.length > 0) {
                        remoteAddress = r[0].getAddress();
                    }
                } else {
                    remoteAddress = room.getPeerAddress();
                }
                String name = CameraUtils.getAddressDisplayName(remoteAddress.asString());
                if (room.hasCapability(ChatRoomCapabilities.Encrypted.toInt())) {
                    ContactAvatar.displayNameAvatar(name, room.getSecurityLevel(), parent);
                } else {
                    ContactAvatar.displayNameAvatar(name, parent);
                }
            }
        }
    }



    /**
     * Keeps the contact's display name and lookup URI but takes the given address.
     */
    public void setRemoteContact(PersonalContact contact, String remoteAddress) {
        this.remoteContact = PersonalContact.createPersonal(contact.getDisplayName(), remoteAddress);
        this.remoteContact.setLookupUri(contact.getLookupUri());
    }

    public void setRemoteContactFromStrings(String name, String remoteAddress) {

        this.remoteContact = PersonalContact.createPersonal(name, remoteAddress);
    }
}
