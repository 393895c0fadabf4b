/*
 * Shows one conversation and keeps a local message list in step with ChatManager through two
 * listeners, which are registered in onResume and removed in onPause. Each resume looks the
 * conversation up by account id and peer and reloads the whole list. Message events then append a
 * row, refresh a row, or reload everything from the conversation. Until the first message exists
 * the conversation is null, and isShown looks it up again on each incoming message item. Sending,
 * resending, marking read and the long-press action each run as an AsyncTask on the thread pool
 * executor, not on the main thread.
 */
package com.drabenia.eqall.chat;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.drabenia.eqall.R;
import com.drabenia.eqall.activities.MainActivity;
import com.drabenia.eqall.chat2.ChatMessageItem;
import com.drabenia.eqall.chat2.Conversation;
import com.drabenia.eqall.chat2.MessageState;
import com.drabenia.eqall.contact.PersonalContact;
import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.listeners.CallRecordGroupListener;
import com.drabenia.eqall.listeners.CallRecordListener;
import com.drabenia.eqall.service.AccountsManager;
import com.drabenia.eqall.views2.SwitchImageView;

import java.util.ArrayList;
import java.util.List;

import org.linphone.call.views.LinphoneLinearLayoutManager;

/**
 * One conversation: its messages with direction and status, a text field, the SMS toggle and a
 * send button. A tap on a failed message resends it and a long-press deletes a message. The
 * conversation is marked read when shown, and is active (its new messages are not unread) while
 * the fragment is resumed.
 */
public class ChatFragment extends Fragment implements ChatListView {
    /**
     * These argument keys are the same strings ChatActivity reads from its intent extras.
     */
    private static final String ACCOUNT_ID = "AccountId";
    private static final String PEER = "PeerUsername";

    private String accountId;
    private String peer;
    private Conversation conversation;
    /**
     * This is the adapter's backing list: its indices are adapter positions, so each change below
     * is followed by the matching notify call.
     */
    private final List<ChatMessageItem> messages = new ArrayList<>();
    private MessagesAdapter adapter;
    private RecyclerView messageList;
    private TextView peerName;
    private EditText messageField;
    private SwitchImageView smsToggle;
    private CallRecordGroupListener messageListener;
    private CallRecordListener chatListener;

    /**
     * The ids travel in the arguments Bundle rather than in fields, so they survive when the
     * fragment is recreated.
     */
    public static ChatFragment newInstance(String accountId, String peer) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putString(ACCOUNT_ID, accountId);
        args.putString(PEER, peer);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment built without newInstance has no arguments, and this line would then fail.
        accountId = getArguments().getString(ACCOUNT_ID);
        peer = getArguments().getString(PEER);
        View view = inflater.inflate(R.layout.chat, container, false);
        peerName = view.findViewById(R.id.chat_peer_name);
        messageList = view.findViewById(R.id.chat_message_list);
        messageField = view.findViewById(R.id.chat_message);
        smsToggle = view.findViewById(R.id.chat_sms_toggle);
        adapter = new MessagesAdapter();
        messageList.setLayoutManager(new LinphoneLinearLayoutManager(getActivity()));
        messageList.setAdapter(adapter);
        view.findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        messageListener = new CallRecordGroupListener() {
            @Override
            public void onMessageItemAdded(ChatMessageItem item) {
                // A conversation taken on by isShown is marked read there.
                boolean takenOn = conversation == null;
                if (isShown(item)) {
                    onMessageInserted(item);
                    // A message that arrives while the conversation is open is read at once.
                    if (!item.isOutgoing() && !takenOn) {
                        markRead();
                    }
                }
            }

            @Override
            public void onMessageItemDeleted(String uuid) {
                onMessageDeleted(uuid);
            }

            @Override
            public void onMessageItemUpdated(ChatMessageItem item) {
                onMessageUpdated(item);
            }

            // A removed item only has its row refreshed in place; the list keeps its length.
            @Override
            public void onMessageItemRemoved(ChatMessageItem item) {
                onMessageUpdated(item);
            }
        };

        chatListener = new CallRecordListener() {
            @Override
            public void onChatAdded(Conversation record) {
            }

            @Override
            public void onChatRemoved(Conversation record) {
            }

            // Marked read: the tab's unread badge follows.
            @Override
            public void onChatUpdated(Conversation record) {
                // The check compares object identity. After onChatsReloaded replaces the
                // conversation, only the newly loaded object matches.
                if (record == conversation && getActivity() != null) {
                    ((MainActivity) getActivity()).updateMissedChatsBadge();
                }
            }

            // The chats were loaded again from the engine: the conversation is a new object.
            @Override
            public void onChatsReloaded() {
                loadConversation();
            }

            @Override
            public void onChatFetched(Conversation record) {
            }

            @Override
            public void onChatMessageReceived(Conversation record) {
            }
        };
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listeners are registered before the load, so events that arrive while the list fills
        // are not lost. Events arrive only while the fragment is resumed.
        ChatManager.getInstance().addMessageListener(messageListener);
        ChatManager.getInstance().addChatListener(chatListener);
        loadConversation();
    }

    /**
     * The conversation may not exist yet; the first message sent creates it.
     */
    private void loadConversation() {
        setConversation(ChatManager.getInstance().findChatByAccount(accountId, peer));
        // When no conversation exists yet, the list is emptied rather than left holding a previous
        // peer's messages.
        onMessagesLoaded(conversation != null ? conversation.getMessages() : new ArrayList<ChatMessageItem>());
    }

    @Override
    public void onPause() {
        ChatManager.getInstance().removeMessageListener(messageListener);
        ChatManager.getInstance().removeChatListener(chatListener);
        if (conversation != null) {
            // Clearing the active flag lets messages that arrive after leaving the screen count as
            // unread again.
            conversation.setActive(false);
        }
        super.onPause();
    }

    private void setConversation(Conversation found) {
        conversation = found;
        if (conversation != null) {
            conversation.setActive(true);
            // This runs on every resume, on every chat reload and when isShown takes the
            // conversation on, so each of those marks the conversation read.
            markRead();
        }
        showPeerName();
    }

    private void showPeerName() {
        // Until the conversation exists, the raw peer string from the arguments is shown.
        peerName.setText(conversation != null ? conversation.getRemoteContact().getDisplayName() : peer);
    }

    private void markRead() {
        // Callers reach this only with a non-null conversation: setConversation checks for it, and
        // the listener path passes isShown first.
        new ChatRoomRefreshTask(ChatManager.getInstance(), conversation).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * True when the item belongs to this conversation, taking it on when it was created since.
     */
    private boolean isShown(ChatMessageItem item) {
        if (conversation == null) {
            setConversation(ChatManager.getInstance().findChatByAccount(accountId, peer));
        }
        // Items are matched by object identity with the conversation, not by account or peer.
        return conversation != null && item.getConversation() == conversation;
    }

    private void sendMessage() {
        String text = messageField.getText().toString();
        // Whitespace-only input is ignored, but the text is sent untrimmed.
        if (text.trim().isEmpty()) {
            return;
        }
        // With no conversation and no account for the id, nothing is sent and the typed text stays
        // in the field.
        AccountEntity account = conversation != null ? conversation.getAccount() : AccountsManager.findAccountById(accountId);
        if (account == null) {
            return;
        }
        // With no conversation yet, the task gets an empty display name.
        String name = conversation != null ? conversation.getRemoteContact().getDisplayName() : "";
        new ChatRoomCreateTask(account, peer, name, ChatManager.getInstance(), text, smsToggle.isSmsEnabled()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The field is cleared as soon as the task starts, before the send finishes.
        messageField.setText("");
    }

    @Override
    public void onMessageInserted(ChatMessageItem chatMessageItem) {
        messages.add(chatMessageItem);
        adapter.notifyItemInserted(messages.size() - 1);
        messageList.scrollToPosition(messages.size() - 1);
    }

    @Override
    public void onMessageUpdated(ChatMessageItem updated) {
        // A message not in the local list is ignored.
        int position = messages.indexOf(updated);
        if (position >= 0) {
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onContactsLoaded(ArrayList<PersonalContact> contacts) {
        showPeerName();
    }

    @Override
    public void onMessagesAppended(List<ChatMessageItem> newMessages) {
        // Example: with 5 messages and 3 new ones, the rows are inserted at positions 5 to 7.
        int start = messages.size();
        messages.addAll(newMessages);
        adapter.notifyItemRangeInserted(start, newMessages.size());
    }

    @Override
    public void onMessagesPrepended(List<ChatMessageItem> newMessages) {
        messages.addAll(0, newMessages);
        adapter.notifyItemRangeInserted(0, newMessages.size());
    }

    /**
     * Called with the id of a deleted message: the list is read again from the conversation.
     */
    @Override
    public void onMessageDeleted(String uuid) {
        // A deletion reloads the whole list from the conversation. Without a conversation there is
        // nothing to reload.
        if (conversation != null) {
            onMessagesLoaded(conversation.getMessages());
        }
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public void onMessagesLoaded(List<ChatMessageItem> loaded) {
        messages.clear();
        messages.addAll(loaded);
        // The whole list is redrawn, then the view scrolls to the newest message if there is one.
        adapter.notifyDataSetChanged();
        if (!messages.isEmpty()) {
            messageList.scrollToPosition(messages.size() - 1);
        }
    }

    @Override
    public void clear() {
        messages.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * NotDelivered maps to failed; Delivered, DeliveredToUser and Displayed map to delivered.
     * Every other state, including Idle, InProgress and the file-transfer states, shows as
     * sending.
     */
    private int statusText(MessageState status) {
        if (status == MessageState.NotDelivered) {
            return R.string.chat_message_failed;
        }
        if (status == MessageState.Delivered || status == MessageState.DeliveredToUser || status == MessageState.Displayed) {
            return R.string.chat_message_delivered;
        }
        return R.string.chat_message_sending;
    }

    private class MessageHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private final LinearLayout bubble;
        private final TextView text;
        private final TextView status;

        MessageHolder(View itemView) {
            super(itemView);
            bubble = itemView.findViewById(R.id.chat_bubble);
            text = itemView.findViewById(R.id.chat_message_text);
            status = itemView.findViewById(R.id.chat_message_status);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        void bind(ChatMessageItem item) {
            text.setText(item.getText());
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bubble.getLayoutParams();
            // The bubble's gravity is set on every bind because holders are recycled between
            // incoming and outgoing rows.
            params.gravity = item.isOutgoing() ? Gravity.END : Gravity.START;
            bubble.setLayoutParams(params);
            bubble.setBackgroundColor(ContextCompat.getColor(itemView.getContext(),
                    item.isOutgoing() ? R.color.chat_outgoing_color : R.color.chat_incoming_color));
            // Only outgoing messages show a status line; incoming rows hide it so a recycled view
            // does not keep an old status.
            if (item.isOutgoing()) {
                status.setText(statusText(item.getStatus()));
                status.setVisibility(View.VISIBLE);
            } else {
                status.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // NO_POSITION comes while the adapter is changing; the tap is then dropped.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            ChatMessageItem item = messages.get(position);
            // Only outgoing messages that failed are sent again; taps on other rows do nothing.
            if (item.isOutgoing() && item.getStatus() == MessageState.NotDelivered) {
                new MessageUpdateTask(ChatManager.getInstance(), item).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return false;
            }
            new ChatTextLoadTask(ChatManager.getInstance(), messages.get(position)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    private class MessagesAdapter extends RecyclerView.Adapter<MessageHolder> {
        @NonNull
        @Override
        public MessageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MessageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_bubble, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull MessageHolder holder, int position) {
            holder.bind(messages.get(position));
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }
}
