/*
 * Keeps the app's conversations, grouped per account id, on top of the native chat rooms of the
 * SIP core. reloadChats rebuilds the default account's list by importing each core room: the room
 * is matched to a known account, merged into or added as a conversation, and its history loaded as
 * message items. Sending and resending attach messageListener, whose state callbacks are handed to
 * ChatMessageUpdateTask, while updateMessageState maps such a state onto the matching item;
 * incoming messages go to IncomingMessageTask. start must run first, since it sets core and
 * messageListener. Registered listeners hear about chat and message changes through the notify
 * methods.
 */
package com.drabenia.eqall.chat;

import android.content.Context;
import android.os.AsyncTask;

import com.drabenia.eqall.App;
import com.drabenia.eqall.EqallManager;
import com.drabenia.eqall.contact.ContactManager;
import com.drabenia.eqall.contact.PersonalContact;
import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.listeners.CallRecordGroupListener;
import com.drabenia.eqall.listeners.CallRecordListener;
import com.drabenia.eqall.util.CallerInfo;
import com.drabenia.eqall.util.TrackedValue;
import com.drabenia.eqall.chat2.ChatMessageItem;
import com.drabenia.eqall.chat2.ContentType;
import com.drabenia.eqall.chat2.Conversation;
import com.drabenia.eqall.chat2.Direction;
import com.drabenia.eqall.chat2.MessageState;
import com.drabenia.eqall.service.AccountsManager;
import com.drabenia.eqall.util2.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import org.linphone.core.Address;
import org.linphone.core.ChatMessage;
import org.linphone.core.ChatMessageListenerStub;
import org.linphone.core.ChatRoom;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.ProxyConfig;
import org.linphone.core.tools.Log;

public class ChatManager {
    /**
     * Live per-account lists; getChatsFor and getCurrentChats hand out these same list objects, so
     * callers such as the list adapter see later changes in place.
     */
    private final HashMap<String,List<Conversation>> chatsByAccount;
    /**
     * Held weakly; each use calls get() to reach EqallManager or to pass it to the incoming
     * message task.
     */
    private WeakReference<Context> contextRef;
    private Core core;
    private CoreListenerStub coreListener;
    private boolean started;
    /**
     * Upper bound on messages read from one room, used both for the empty-history test and for
     * loading.
     */
    private int historyLimit;
    /**
     * Set in start; attached to outgoing messages so their state changes come back here.
     */
    private ChatMessageListenerStub messageListener;

    /**
     * These receive message item added, updated, removed and deleted events; chatListeners below
     * receive conversation events.
     */
    private List<CallRecordGroupListener> messageStatusListeners = new ArrayList<>();
    private List<CallRecordListener> chatListeners = new ArrayList<>();

    public ChatManager(Context context){
        this.contextRef = new WeakReference<>(context);
        this.chatsByAccount = new HashMap<>();
        this.historyLimit = 100;
    }

    /**
     * Null chats are ignored; listeners are called in the order they were added.
     */
    private void notifyChatRemoved(Conversation chat){
        if(chat!=null) {
            for (CallRecordListener chatListener : chatListeners) {
                chatListener.onChatRemoved(chat);
            }
        }

    }
    /**
     * Each synchronized notify method holds this instance's lock, the same one add and remove
     * take, so those methods cannot change the listener lists during a loop.
     */
    public synchronized void notifyChatAdded(Conversation chat){
        for(CallRecordListener chatListener:chatListeners){
            chatListener.onChatAdded(chat);
        }
    }
    /**
     * Removes every entry in the account's list whose account and remote label match. The
     * passed conversation's messages are cleared even when nothing matches. Returns true if at
     * least one entry was removed.
     */
    private boolean removeChat(Conversation chat, boolean deleteLinphoneChat) {
        if(chat==null)return false;
        Log.d("ChatManager ","Remove chat "+chat.getRemoteContact().getLabel()+" Total Messages: "+chat.getMessages().size());
        // The list is the one for the passed chat's account id, created empty if that account has
        // none yet.
        List<Conversation> list = getChatsFor(chat.getAccount().accountId);
        boolean removed = false;
        chat.getMessages().clear();

        boolean rescan = true;
        // Restart the scan after every removal so the list is never modified while iterating
        while(rescan){
            rescan = false;
            for(Conversation item:list){
                // Accounts are compared with equals and contacts by label, so the passed chat need
                // not be the same object as the stored one.
                if(item.getAccount().equals(chat.getAccount())
                        && item.getRemoteContact().getLabel().equals(chat.getRemoteContact().getLabel())
                ){
                    rescan= true;
                    removed = true;
                    list.remove(item);
                    break;
                }
            }
        }
        Log.d("ChatManager ","Total chat items count "+list.size());
        for(Conversation item:list){
            Log.d("ChatManager ","Found Chat "+item.getRemoteContact().getLabel());
        }
        // Native rooms of the passed chat are deleted through core whether or not any list entry
        // matched.
        if(deleteLinphoneChat) {
            for (ChatRoom cr : chat.getChatRooms()) {
                core.deleteChatRoom(cr);
            }
        }
        return removed;
    }
    public synchronized void notifyChatUpdated(Conversation chat){
        for(CallRecordListener chatListener:chatListeners){
            chatListener.onChatUpdated(chat);
        }
    }
    /**
     * iterate over and remove all chats for an account
     * @param accountId
     */
    public void removeAllChats(String accountId){
        // Each pass deletes the first conversation's native rooms, removes it and restarts; the
        // loop ends once the list is empty.
        List<Conversation> chats = getChatsFor(accountId);
        boolean rescan = true;
        while(rescan){
            rescan = false;
            for(Conversation chat:chats){
                for(ChatRoom chatRoom:chat.getChatRooms()){
                    core.deleteChatRoom(chatRoom);
                }
                chats.remove(chat);
                rescan=true;
                break;
            }
        }

        // Dropping the map entry means a later getChatsFor builds a fresh list, while anyone still
        // holding the old list keeps an empty one.
        chatsByAccount.remove(accountId);
    }
    public synchronized void removeChatListener(CallRecordListener chatListener){
        chatListeners.remove(chatListener);
    }
    public synchronized void removeMessageListener(CallRecordGroupListener messageListener){
        messageStatusListeners.remove(messageListener);
    }
    /**
     * The listener is attached again so that state callbacks reach updateMessageState. The message
     * id is set again after resending, and that id is what updateMessageState matches on.
     */
    public void resendMessage(ChatMessageItem item){
        // Pending marks that messageListener is attached; updateMessageState clears it when it
        // detaches the listener.
        item.setPending(true);
        item.getMessage().addListener(messageListener);
        item.getMessage().resend();
        item.setMessageId(item.getMessage().getMessageId());
    }
    /**
     * Looks for the item whose message id equals the native message id, inside a conversation that
     * owns the message's room. Returns the first match, or null if there is none. Delivered,
     * DeliveredToUser, Displayed and NotDelivered end the pending state. DeliveredToUser and
     * Displayed leave the status unchanged, and any other state returns the item untouched.
     */
    public synchronized ChatMessageItem updateMessageState(ChatMessage linphoneChatMessage, ChatMessage.State state){
        // Every account is scanned, not only the default one, so states for messages of any
        // account are applied.
        for(List<Conversation> accountChats:chatsByAccount.values()){
            for(Conversation chat: accountChats){
                for(ChatRoom chatRoom:chat.getChatRooms()){
                    // Rooms are matched by equals against the message's own room, then items by
                    // message id; items whose id is still null are skipped.
                    if(chatRoom.equals(linphoneChatMessage.getChatRoom())){
                        for(ChatMessageItem chatEvent:chat.getMessages()){
                            if(chatEvent.getMessageId()!=null && chatEvent.getMessageId().equals(linphoneChatMessage.getMessageId())){
                                switch (state){
                                    // InProgress only sets the status; the item stays pending and
                                    // keeps its listener.
                                    case InProgress:
                                        chatEvent.setStatus(MessageState.InProgress);
                                        break;
                                    case Delivered:
                                        if(chatEvent.isPending()){
                                            // Detaching only when pending pairs each removal with
                                            // the add done in sendMessage or resendMessage.
                                            chatEvent.getMessage().removeListener(messageListener);
                                            chatEvent.setPending(false);
                                        }
                                        chatEvent.setStatus(MessageState.Delivered);
                                        break;
                                    case DeliveredToUser:
                                    case Displayed:
                                        if(chatEvent.isPending()){
                                            chatEvent.getMessage().removeListener(messageListener);
                                            chatEvent.setPending(false);
                                        }
                                        break;
                                    case NotDelivered:
                                        if(chatEvent.isPending()){
                                            chatEvent.getMessage().removeListener(messageListener);
                                            chatEvent.setPending(false);
                                        }
                                        chatEvent.setStatus(MessageState.NotDelivered);
                                        break;
                                }
                                return chatEvent;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    public Conversation importChatRoom(List<Conversation> chats,ChatRoom room, Queue<ChatRoom> chatRoomsToPurge){
        Log.d("ChatManager ","Checking Native chat user ",room.getMe().getAddress().getUsername(),"Peer ",room.getPeerAddress().getUsername());
        // A room with nothing in its first historyLimit entries is queued for deletion and gets no
        // conversation.
        if(room.getHistoryRange(0,historyLimit).length==0) {
            chatRoomsToPurge.add(room);
            return null;
        }
        // The owning account is looked up from the room's local address first.
        AccountEntity connectedAccount = AccountsManager.findByIdentity(room.getLocalAddress().getUsername(),room.getLocalAddress().getDomain());
        String displayName = room.getPeerAddress().getDisplayName();
        String peerUsername = room.getPeerAddress().getUsername();
        String domain = room.getPeerAddress().getDomain();
        if(connectedAccount == null){
            // If the local side is unknown, the peer side is tried and the roles swap, so the
            // remote party comes from the local address; e.g. local 100@d1 and peer 200@d2, with
            // only 200@d2 known, give a conversation on that account with remote 100.
            connectedAccount = AccountsManager.findByIdentity(room.getPeerAddress().getUsername(),room.getPeerAddress().getDomain());
            displayName=room.getLocalAddress().getDisplayName();
            peerUsername=room.getLocalAddress().getUsername();
            domain = room.getLocalAddress().getDomain();
            if(connectedAccount==null){
                // If neither side matches a known account, the room is queued for deletion.
                chatRoomsToPurge.add(room);
                Log.d("ChatManager ","Account not found. Destroying linphone chat Local"+room.getLocalAddress().getUsername()+"@"+room.getLocalAddress().getDomain()+" Peer "+room.getPeerAddress().getUsername()+"@"+room.getPeerAddress().getDomain());
                return null;
            }
        }


        if(StringUtils.isNullOrEmpty(peerUsername)){
            if(chatRoomsToPurge!=null)
                chatRoomsToPurge.add(room);
            return null;
        }
        // Reuses this account's conversation for the peer and adds the room to it, or else creates
        // one; the passed chats list is only read for logging below.
        Conversation chat = obtainChat(connectedAccount,room,peerUsername,domain);
        if(chat == null) return null;

        AccountEntity account = EqallManager.getInstance(contextRef.get()).getDefaultAccount();
        boolean isDefault = false;
        if(account!=null){
            isDefault = account.accountId.equals(connectedAccount.accountId);
        }
        // Contact lookup gets the peer username, the account's unitId and whether this account is
        // the default one; with no match, the remote contact is built from the display name and
        // username.
        PersonalContact contact = ContactManager.getInstance().findContact(peerUsername,connectedAccount.unitId,isDefault);
        if(contact!=null) {
            chat.setRemoteContact(contact,peerUsername);
        }else{
            chat.setRemoteContactFromStrings(displayName,peerUsername);
        }
        Log.d("ChatManager ","Total chat items count "+chats.size());
        for(Conversation item:chats){
            Log.d("ChatManager ","Found Chat "+" Account: "+item.getAccount().accountId);
        }
        // Reset before history is loaded. loadHistory sets the final index from the message count.
        chat.setSelectedIndex(0);
        // The unread count is taken from the room on every import and overwrites any earlier
        // value.
        chat.setUnreadCount(room.getUnreadMessagesCount());
        loadHistory(chat,room,this.historyLimit,false);
        return chat;
    }

    private Conversation obtainChat(AccountEntity connectedAccount, ChatRoom room, String remoteParty, String domain){
        // findChat matches on account userName and remote label.
        Conversation chat = findChat(connectedAccount,remoteParty);
        if(chat==null){
            chat = createChat(connectedAccount,room,remoteParty,domain);
        }else{
            chat.addChatRoom(room);
        }
        return chat;
    }
    private Conversation createChat(AccountEntity account, ChatRoom room,String remoteParty,String domain){
        // A null or empty remote party yields null and adds nothing to any list.
        if(remoteParty==null||remoteParty.isEmpty()) {
            Log.e("ChatManager ","Failed to create chat for empty peer username");
            return null;
        }
        ChatRoom coreRoom = room;
        // With a positive default port, a core room is created for a URI built from remote party,
        // domain, port and lowercased transport, e.g. 200, d1, 5060 and UDP give
        // sip:200@d1:5060;transport=udp; with port 0 or less no core room is made.
        if(account.defaultPort>0){
            String link = String.format(Locale.getDefault(),"sip:%s@%s:%d;transport=%s",remoteParty,domain,account.defaultPort,account.transport.toLowerCase());
            Address addr = Factory.instance().createAddress(link);
            if(addr!=null){
                coreRoom = core.createChatRoom(addr);
                if(coreRoom==null)
                    Log.e("ChatManager ","Failed to create chat for "+account.userName+" in core");
                else
                    Log.d("ChatManager ","Create Native chat  "+remoteParty+"@"+domain+" for "+account.userName);
            }
        }
        Conversation chat = new Conversation(account,remoteParty);
        if(room!=null) chat.addChatRoom(room);
        // The core room is added only when it differs from the passed room; with a null room and
        // no positive port the conversation starts with no rooms.
        if(coreRoom!=null && !coreRoom.equals(room)){
            chat.addChatRoom(coreRoom);
        }
        List<Conversation> chats = getChatsFor(account.accountId);
        // The new conversation is appended to the account's live list, so it is visible before any
        // notify call.
        chats.add(chat);
        return chat;
    }
    public static ChatManager getInstance(){
        // The single instance is the one held by App.
        return App.getInstance().getChatManager();
    }
    /**
     * Reads up to messageLimit entries from index 0. A failed history read is logged, and no
     * messages are added. Messages whose id is already held are skipped.
     */
    private void loadHistory(Conversation chat,ChatRoom room,int messageLimit,boolean update){
        if(chat==null||room==null)
            return ;
        chat.getSelectedIndex();
        List<ChatMessage> chatMessages = null;
        try {
            // Arrays.asList wraps the returned array as a fixed-size list.
            chatMessages = Arrays.asList(room.getHistoryRange(0, messageLimit));
        }catch (RuntimeException runtimeException){
            Log.w("ChatManager ","Failed to get chaty history: ["+room+"]");
        }
        if(chatMessages != null){
            for(ChatMessage linphoneMessage:chatMessages){
                // Skipping held ids lets this run again on a conversation that already has
                // messages without duplicating them.
                if(chat.hasMessage(linphoneMessage.getMessageId())){
                    continue;
                }
                Direction direction = linphoneMessage.isOutgoing()?Direction.Outgoing:Direction.Incoming;
                // The native state is converted into MessageState through its integer value.
                ChatMessageItem item = new ChatMessageItem(ContentType.Text,linphoneMessage,direction,linphoneMessage.getTime(),linphoneMessage.getText(),linphoneMessage.isRead(),MessageState.fromInt(linphoneMessage.getState().toInt()),linphoneMessage.getMessageId(),chat);
                item.setRoom(room);
                // The last message becomes the one with the latest time, and a tie keeps the
                // earlier one; e.g. a last message at 100 stays for another at 100 but is replaced
                // by one at 101.
                if(chat.getLastMessage()!=null){
                    if(chat.getLastMessage().getTimestamp() < linphoneMessage.getTime())
                        chat.setLastMessage(item);
                }else{
                    chat.setLastMessage(item);
                }
                chat.addMessage(item,false);
                chat.selectLatestMessage();

                chat.attachToDayGroup(item);

            }
        }
        // With messages the index is the message count plus one, e.g. 3 messages give 4.
        // Otherwise it is 0.
        int selectedPosition = 0;
        if(chat.countMessages()>0){
            selectedPosition = chat.countMessages()+1;
        }
        chat.setSelectedIndex(selectedPosition);
    }
    public synchronized void addChatListener(CallRecordListener chatListener){
        chatListeners.add(chatListener);
    }
    public synchronized void addMessageListener(CallRecordGroupListener messageListener){
        messageStatusListeners.add(messageListener);
    }
    /**
     * The conversation is removed first and listeners are told afterwards, even if no list entry
     * matched.
     */
    public synchronized void deleteChat(Conversation chat, boolean deleteLinphoneChat){
        if(chat==null)return ;
        removeChat(chat, deleteLinphoneChat);
        notifyChatRemoved(chat);
    }
    public synchronized ChatMessageItem sendMessage(Conversation chat,String content,boolean isSms){
        // Returns null without a core from start; also null when the address cannot be parsed or
        // no message can be created, in which case no message item is added.
        if(core == null)return null;
        ProxyConfig proxyConfig = core.getDefaultProxyConfig();
        // The peer URI is built from the remote label and the account's default domain, port and
        // lowercased transport, e.g. 200, d1, 5060 and TLS give sip:200@d1:5060;transport=tls.
        String link = String.format(Locale.getDefault(),"%s:%s@%s:%d;transport=%s","sip",chat.getRemoteContact().getLabel(),chat.getAccount().defaultDomain,chat.getAccount().defaultPort,chat.getAccount().transport.toLowerCase());
        Address address = Factory.instance().createAddress(link);
        if(address==null)return null;
        // An existing one-to-one room between the default proxy identity and the peer is reused,
        // otherwise the core creates one; either way it is added to the conversation.
        ChatRoom chatRoom = core.findOneToOneChatRoom(proxyConfig.getIdentityAddress(),address,false);
        if(chatRoom==null){
            chatRoom = core.createChatRoom(address);
        }
        chat.addChatRoom(chatRoom);
        // Seconds since the epoch.
        long timestamp = System.currentTimeMillis()/1000;
        ChatMessageItem chatMessageEntry = new ChatMessageItem(ContentType.Text,Direction.Outgoing,MessageState.Idle,timestamp,chat);
                chatMessageEntry.setText(content);
        ChatMessage chatMessage = chatRoom.createMessage(chatMessageEntry.getText());
        if(chatMessage==null)return null;
        chatMessageEntry.setRoom(chatRoom);
        chatMessageEntry.setMessage(chatMessage);
        // Pending and the listener are set before sending, and the message id is read only after
        // sendChatMessage; updateMessageState matches on that id.
        chatMessageEntry.setPending(true);
        chatMessage.addListener(messageListener);
        // SMS sends carry the custom header with value SMS; other sends remove that header.
        if(isSms){
            chatMessage.addCustomHeader("X-E-Msg-Type","SMS");
        }else {
            chatMessage.removeCustomHeader("X-E-Msg-Type");
        }
        chatRoom.sendChatMessage(chatMessage);
        chatMessageEntry.setMessageId(chatMessage.getMessageId());
        chatMessageEntry.setStatus(MessageState.InProgress);
        // The selected index goes from -1 to 1 and otherwise rises by one, e.g. 4 becomes 5.
        if(chat.getSelectedIndex()==-1)
            chat.setSelectedIndex(1);
        else
            chat.setSelectedIndex(chat.getSelectedIndex()+1);
        chat.addMessage(chatMessageEntry,true);
        chat.selectLatestMessage();
        chat.attachToDayGroup(chatMessageEntry);
        // Sending marks the conversation as read and makes this item its last message.
        chat.setUnreadCount(0);
        chat.setLastMessage(chatMessageEntry);
        return chatMessageEntry;
    }
    public String  deleteMessage(ChatMessageItem item){
        String uuid = null;
        // Native deletion, and a non-null returned uuid, happen only when both message and room
        // are set; the item is removed from its conversation in every case.
        if(item.getMessage()!=null&&item.getRoom()!=null) {
            item.getRoom().deleteMessage(item.getMessage());
            uuid = item.getUuid();
        }
        item.getConversation().removeMessage(item);
        return uuid;
    }
    public Conversation findChat(AccountEntity account, String remoteParty){
        // Returns null for an empty remote party or a null account.
        if(StringUtils.isNullOrEmpty(remoteParty)||account==null) return null;
        List<Conversation> chats = getChatsFor(account.accountId);
        for(Conversation item:chats){
            if(item!=null){
                // Matched by account userName, not by id, and by remote label.
                if(item.getAccount().userName.equals(account.userName))
                    if(item.getRemoteContact().getLabel().equals(remoteParty))
                        return item;
            }
        }
        return null;
    }
    public Conversation findChatByAccount(String accountId, String remote){
        if(StringUtils.isNullOrEmpty(remote)||StringUtils.isNullOrEmpty(accountId))return null;
        List<Conversation> chats = getChatsFor(accountId);
        for(Conversation item:chats){
            if(item != null){
                // Matched by account id and remote label.
                if(item.getAccount().accountId.equals(accountId)){
                    if(item.getRemoteContact().getLabel().equals(remote))
                        return item;
                }
            }
        }

        return null;
    }
    public synchronized Conversation getOrCreateChat(AccountEntity account, CallerInfo callerInfo, TrackedValue<Boolean> isNew){
        // account must be non-null, since its accountId is read first.
        List<Conversation> chats = getChatsFor(account.accountId);
        for(Conversation item:chats){
            if(item != null){
                if(item.getAccount().equals(account)){
                    // An existing conversation matches when its account equals the given one and
                    // its label equals the caller's display name; isNew, when given, reports
                    // whether one was created.
                    if(item.getRemoteContact().getLabel().equals(callerInfo.getDisplayName())) {
                        Log.d("ChatManager ","Found chat, returning");
                        if (isNew != null) isNew.setValue(false);
                        return item;
                    }
                }
            }
        }
        // With no room passed, createChat supplies the conversation's only room, and only when the
        // account has a positive default port; it returns null for an empty display name.
        Conversation conversation = createChat(account,null,callerInfo.getDisplayName(),callerInfo.getNumber());
        if(isNew!=null)isNew.setValue(true);
        return conversation;
    }
    /**
     * Returns the chat list of an account, creating an empty one when missing.
     */
    public List<Conversation> getChatsFor(String accountId){
        List<Conversation> chats = chatsByAccount.get(accountId);
        if(chats==null){
            chats = new ArrayList<>();
            chatsByAccount.put(accountId,chats);
        }
        return chats;
    }
    public List<Conversation> getCurrentChats(){
        AccountEntity connectedAccount = EqallManager.getInstance(contextRef.get()).getDefaultAccount();
        // Without a default account, a new empty list is returned that is not kept in the map.
        if(connectedAccount==null) return new ArrayList<>();
        // Otherwise this is the same lazily created live list that getChatsFor returns.
        List<Conversation> chats = chatsByAccount.get(connectedAccount.accountId);
        if(chats==null){
            chats = new ArrayList<>();
            chatsByAccount.put(connectedAccount.accountId,chats);
        }
        return chats;
    }

    public void start(){
        // Runs once, and only after App has started; started is set even when core is null, and
        // then no core listener is added.
        if(!started && App.isStarted()){
            core = EqallManager.getCore(contextRef.get());
            coreListener = new CoreListenerStub(){
                @Override
                public void onMessageReceived(Core lc, ChatRoom cr, ChatMessage message) {
                    Log.d("ChatManager ","OnMessageReceived Room peer- "+cr.getPeerAddress().getUsername()+"@"+cr.getPeerAddress().getDomain()+":"+cr.getPeerAddress().getPort()+" Msg-"+message.getText());
                    // Incoming messages are handed to IncomingMessageTask on the shared thread
                    // pool instead of being handled inside the core callback.
                    new IncomingMessageTask(contextRef.get(),ChatManager.getInstance(),cr,message).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            };
            messageListener = new ChatMessageListenerStub(){
                @Override
                public void onMsgStateChanged(ChatMessage msg, ChatMessage.State state) {
                    // State changes likewise go to ChatMessageUpdateTask on the thread pool.
                    new ChatMessageUpdateTask(ChatManager.getInstance(),msg,state).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            };
            started = true;
            if(core!=null)
                core.addListener(coreListener);
        }
    }
    public synchronized void reloadChats(){
        // Clears the default account's live list in place, so holders of that list see it empty
        // until rooms are imported.
        List<Conversation> currentChats = getCurrentChats();
        currentChats.clear();
        Queue<ChatRoom> chatRoomsToPurge = new LinkedList<>();
        ChatRoom[] chatRooms = EqallManager.getInstance(contextRef.get()).getChatRooms();
        // Each room goes through importChatRoom; conversations for other accounts land in their
        // own lists, which are not cleared first.
        for(ChatRoom room:chatRooms){
            importChatRoom(currentChats,room,chatRoomsToPurge);
        }
        // Queued rooms are deleted through core only after every room has been imported; this
        // needs start to have set core.
        while(chatRoomsToPurge.size()>0){
            core.deleteChatRoom(chatRoomsToPurge.remove());
        }
    }
    public int getTotalUnreadCount(){
        List<Conversation> currentChats = getCurrentChats();
        // Sum over the default account's conversations; 0 when there are none.
        int total = 0;
        for (Conversation item :
                currentChats) {
            total += item.getUnreadCount();
        }
        return total;
    }
    public synchronized void notifyChatFetched(Conversation chat){
        for(CallRecordListener chatListener:chatListeners){
            chatListener.onChatFetched(chat);
        }

    }
    public synchronized void notifyMessageDeleted(String uuid){
        for(CallRecordGroupListener messageItemListener:messageStatusListeners){
            messageItemListener.onMessageItemDeleted(uuid);
        }
    }
    public synchronized void notifyChatMessageReceived(Conversation chat){
        for(CallRecordListener chatListener:chatListeners){
            chatListener.onChatMessageReceived(chat);
        }
    }
    public synchronized void notifyMessageUpdated(ChatMessageItem messageItem){
        for(CallRecordGroupListener messageItemListener:messageStatusListeners){
            messageItemListener.onMessageItemUpdated(messageItem);
        }
    }
    public synchronized void notifyMessageRemoved(ChatMessageItem messageItem){
        for(CallRecordGroupListener messageItemListener:messageStatusListeners){
            messageItemListener.onMessageItemRemoved(messageItem);
        }
    }
    public synchronized void notifyMessageAdded(ChatMessageItem messageItem){
        for(CallRecordGroupListener messageItemListener:messageStatusListeners){
            messageItemListener.onMessageItemAdded(messageItem);
        }
    }
    /**
     * reloadChats does not call this itself.
     */
    public synchronized void notifyChatsReloaded(){
        for(CallRecordListener chatListener:chatListeners){
            chatListener.onChatsReloaded();
        }
    }
}
