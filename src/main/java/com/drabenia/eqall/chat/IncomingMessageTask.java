/*
 * Turns one Linphone chat message into a ChatMessageItem and files it in the matching
 * Conversation. doInBackground finds which side of the ChatRoom belongs to a local account, trying
 * the room's own address first and then the peer address. It gets or creates the conversation
 * through ChatManager, resolves the contact for a new conversation, updates the counters and
 * appends the item. onPostExecute then sends the manager's received, added and updated
 * notifications on the main thread, in that order. A missing reference, an unknown account or an
 * empty remote username ends the task with null and sends no notifications.
 */
package com.drabenia.eqall.chat;

import android.content.Context;
import android.os.AsyncTask;

import com.drabenia.eqall.chat2.ChatMessageItem;
import com.drabenia.eqall.chat2.ContentType;
import com.drabenia.eqall.chat2.Conversation;
import com.drabenia.eqall.chat2.Direction;
import com.drabenia.eqall.chat2.MessageState;
import com.drabenia.eqall.contact.ContactManager;
import com.drabenia.eqall.contact.PersonalContact;
import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.EqallManager;
import com.drabenia.eqall.service.AccountsManager;
import com.drabenia.eqall.util.CallerInfo;
import com.drabenia.eqall.util.TrackedValue;
import com.drabenia.eqall.util2.StringUtils;

import java.lang.ref.WeakReference;

import org.linphone.core.ChatMessage;
import org.linphone.core.ChatRoom;
import org.linphone.core.tools.Log;

public class IncomingMessageTask extends AsyncTask<Void, Void, ChatMessageItem> {
    private WeakReference<ChatRoom> roomRef;
    private WeakReference<ChatMessage> messageRef;
    private WeakReference<ChatManager> managerRef;
    /**
     * Held strongly, unlike the other fields, because it is needed to look up the default account.
     */
    private Context context;


    public IncomingMessageTask(Context context, ChatManager manager, ChatRoom chatRoom, ChatMessage chatMessage) {
        this.context = context;
        this.managerRef = new WeakReference<>(manager);
        this.roomRef = new WeakReference<>(chatRoom);
        this.messageRef = new WeakReference<>(chatMessage);
    }

    @Override
    protected ChatMessageItem doInBackground(Void... voids) {
        ChatManager manager = managerRef.get();

        if (manager == null)
            return null;

        ChatRoom chatRoom = roomRef.get();
        if (chatRoom == null)
            return null;

        // The local side is first taken from the room's own participant address.
        String localUsername = chatRoom.getMe().getAddress().getUsername();
        String localDomain = chatRoom.getMe().getAddress().getDomain();
        AccountEntity localAccount = AccountsManager.findByIdentity(localUsername, localDomain);


        String remoteDisplayName = chatRoom.getPeerAddress().getDisplayName();
        String remoteUsername = chatRoom.getPeerAddress().getUsername();
        String remoteDomain = chatRoom.getPeerAddress().getDomain();
        // Example: if the room's own address is not a local account but the peer is, the peer
        // becomes local and the room's local address becomes the remote party.
        if (localAccount == null) {
            // reverse local <> remote
            localUsername = chatRoom.getPeerAddress().getUsername();
            localDomain = chatRoom.getPeerAddress().getDomain();
            localAccount = AccountsManager.findByIdentity(localUsername, localDomain);

            remoteDisplayName = chatRoom.getLocalAddress().getDisplayName();
            remoteUsername = chatRoom.getLocalAddress().getUsername();
            remoteDomain = chatRoom.getLocalAddress().getDomain();
            if (localAccount == null) {
                Log.d("ChatReceiver ", "Account not found. Destroying linphone chat Local" + chatRoom.getLocalAddress().getUsername() + "@" + chatRoom.getLocalAddress().getDomain() + " Peer " + chatRoom.getPeerAddress().getUsername() + "@" + chatRoom.getPeerAddress().getDomain());
                return null;
            }
        }
        // Without a remote username no conversation is looked up.
        if (StringUtils.isNullOrEmpty(remoteUsername)) return null;

        AccountEntity defaultAcc=EqallManager.getInstance(context).getDefaultAccount();
        boolean IsDefaultAccount=false;
        // The result tells findContact whether the message arrived on the default account.
        if (defaultAcc!=null)
            IsDefaultAccount= defaultAcc.accountId.equals(localAccount.accountId);

        Log.d("ChatReceiver ", "Local User = ", localUsername, " localDomain = ", localDomain);
        Log.d("ChatReceiver ", "Remote User = ", remoteUsername, " remoteDomain = ", remoteDomain, " DisplayName=", remoteDisplayName);

        // getOrCreateChat changes this flag to true only when it creates a new conversation, so
        // the contact is resolved once per conversation.
        TrackedValue<Boolean> isNewConversation = new TrackedValue<>(false);
        Conversation conv = manager.getOrCreateChat(localAccount, new CallerInfo(remoteUsername, remoteDisplayName, remoteDomain), isNewConversation);

        if (conv != null) {
            // If conversation was just created, resolve caller
            if (isNewConversation.isChanged() && isNewConversation.getValue()) {
                PersonalContact contact = ContactManager.getInstance().findContact(remoteUsername, localAccount.unitId,IsDefaultAccount);
                if (contact != null) {
                    conv.setRemoteContact(contact, remoteUsername);
                } else {
                    conv.setRemoteContactFromStrings(remoteDisplayName, remoteUsername);
                }
            }

            //mark the chatRoomId
            conv.addChatRoom(chatRoom);

            // This check comes after the room is attached, so a collected message still leaves the
            // conversation created and linked.
            ChatMessage linMessage = messageRef.get();
            if (linMessage == null)
                return null;

            // -1 counts as "not yet counted": -1 becomes 1, while 4 becomes 5.
            if (conv.getMessageCount() == -1) {
                conv.setMessageCount(1);
            } else {
                conv.setMessageCount(conv.getMessageCount() + 1);
            }

            // The content type is always Text; the direction comes from isOutgoing and the state
            // is converted through its integer value.
            ChatMessageItem chatMessageItem=new ChatMessageItem(ContentType.Text,linMessage,linMessage.isOutgoing() ? Direction.Outgoing : Direction.Incoming,
                    linMessage.getTime(),linMessage.getText(),linMessage.isRead(),MessageState.fromInt(linMessage.getState().toInt()),linMessage.getMessageId(),conv);
            chatMessageItem.setRoom(chatRoom);

            chatMessageItem.setConversation(conv);
            conv.setLastMessageTime(chatMessageItem.getTimestamp());
            // The unread count goes up only while the conversation is not active.
            if (!conv.isActive()){
                conv.setUnreadCount(conv.getUnreadCount() + 1);
            }
            // The message is added and becomes the last message before listeners hear of it.
            conv.addMessage(chatMessageItem, true);
            conv.selectLatestMessage();
            conv.attachToDayGroup(chatMessageItem);
            return chatMessageItem;
        }
        return null;
    }

    @Override
    protected void onPostExecute(ChatMessageItem item) {
        // Listeners are told in this order: conversation received, message added, conversation
        // updated.
        ChatManager manager = managerRef.get();
        if (manager == null)
            return;

        if (item != null) {
            manager.notifyChatMessageReceived(item.getConversation());
            manager.notifyMessageAdded(item);
            manager.notifyChatUpdated(item.getConversation());
        }
    }
}
