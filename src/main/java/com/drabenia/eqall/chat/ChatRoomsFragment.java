/*
 * Fragment listing the user's conversations from ChatManager, with a text field that both filters
 * the list and supplies the address for a new discussion on the default account. Listeners for
 * message and room changes are built in onCreateView, registered in onResume and removed in
 * onPause, so updates reach the list only while the fragment is resumed. Opening a fetched room
 * runs a ChatOpenTask and cancels any earlier one. Multi-selection through SnackBarHelper ends in
 * onDeleteSelected, where pendingCount and the wait screen track deletions until onChatRemoved has
 * been called for each. The host activity must be a ChatActivity for the casts here to succeed.
 */
package com.drabenia.eqall.chat;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drabenia.eqall.EqallManager;
import com.drabenia.eqall.R;
import com.drabenia.eqall.activities.MainActivity;
import com.drabenia.eqall.contact.AndroidContactsSyncTask;
import com.drabenia.eqall.contact.ContactManager;
import com.drabenia.eqall.contact.ContactsPlaceholder;
import com.drabenia.eqall.contact.PersonalContact;
import com.drabenia.eqall.database.AccountEntity;
import com.drabenia.eqall.listeners.CallRecordGroupListener;
import com.drabenia.eqall.listeners.CallRecordListener;
import com.drabenia.eqall.chat2.ChatMessageItem;
import com.drabenia.eqall.chat2.Conversation;
import com.drabenia.eqall.views.ContactsView;

import java.util.List;

import org.linphone.call.views.LinphoneLinearLayoutManager;
import org.linphone.core.Core;
import org.linphone.core.tools.Log;

import common.ui.util.SnackBarHelper;
import ui.common.holder.ChatViewHolder;

public class ChatRoomsFragment extends Fragment implements ContactsView, ChatViewHolder.ClickListener, DataChangeListener, SnackBarHelper.SnackBarListener {
    private RecyclerView chatList;
    private RelativeLayout waitScreen;
    private ImageView backButton;
    private ChatListAdapter adapter;
    private CallRecordGroupListener messageListener;
    private CallRecordListener roomListener;
    private ChatOpenTask openRoomTask;
    private TextView noHistoryText;
    private ImageView newDiscussionButton;
    private EditText newAddress;
    /**
     * Counts deletions submitted in the current batch that onChatRemoved has not yet confirmed;
     * reaching zero hides the wait screen.
     */
    private int pendingCount;
    private SnackBarHelper selectionHelper;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = getContext();
        View view = inflater.inflate(R.layout.chatlist, container, false);
        chatList = view.findViewById(R.id.chatList);
        waitScreen = view.findViewById(R.id.waitScreen);
        newDiscussionButton = view.findViewById(R.id.new_discussion);
        backButton = view.findViewById(R.id.back_in_call);
        noHistoryText = view.findViewById(R.id.noChatHistory);
        // The adapter starts from ChatManager's current chats; later changes come through
        // updateChats(true).
        List<Conversation> items = ChatManager.getInstance().getCurrentChats();
        selectionHelper = new SnackBarHelper(view, this);
        adapter = new ChatListAdapter(getActivity(), R.layout.chatlist_cell, items, this, this, selectionHelper);
        chatList.setAdapter(adapter);
        // Adapter and helper each need the other: the adapter is built with the helper, and the
        // helper is given the adapter afterwards.
        selectionHelper.setAdapter(adapter);
        selectionHelper.setDialogMessage(R.string.chat_room_delete_dialog);
        LinearLayoutManager mLayoutManager = new LinphoneLinearLayoutManager(getActivity());
        chatList.setLayoutManager(mLayoutManager);
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(chatList.getContext(), mLayoutManager.getOrientation());
        mDividerItemDecoration.setDrawable(getActivity().getApplicationContext().getResources().getDrawable(R.drawable.divider));
        chatList.addItemDecoration(mDividerItemDecoration);
        waitScreen.setVisibility(View.GONE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).launchCallActivity();
            }
        });
        newAddress = view.findViewById(R.id.chat_new_address);
        newAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The trimmed text drives both the filter and the button. Whitespace-only input
                // such as three spaces trims to empty, leaves the button grey and disabled, and
                // filters with an empty string.
                String filterValue = editable.toString().trim();
                adapter.getFilter().filter(filterValue);
                if (filterValue.isEmpty()) {
                    newDiscussionButton.setColorFilter(ContextCompat.getColor(context, R.color.grey_color), PorterDuff.Mode.SRC_IN);
                    newDiscussionButton.setEnabled(false);
                } else {
                    newDiscussionButton.setColorFilter(ContextCompat.getColor(context, R.color.dark_grey_color), PorterDuff.Mode.SRC_IN);
                    newDiscussionButton.setEnabled(true);
                }
            }
        });

        newDiscussionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AccountEntity account = EqallManager.getInstance(getContext()).getDefaultAccount();
                // Without a default account the click does nothing and the wait screen stays
                // hidden.
                if (account == null) {
                    return;
                }
                waitScreen.setVisibility(View.VISIBLE);
                ChatRoomFetchTask task = new ChatRoomFetchTask(account, newAddress.getText().toString().trim(), "", ChatManager.getInstance(), false);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        if (context != null) {
            newDiscussionButton.setColorFilter(ContextCompat.getColor(context, R.color.grey_color), PorterDuff.Mode.SRC_IN);
        }
        // The button starts disabled, matching the empty field; onResume's setText("") fires
        // afterTextChanged and disables it again.
        newDiscussionButton.setEnabled(false);

        // Every message change, whatever its kind, reloads the whole chat list rather than
        // patching a single row.
        messageListener = new CallRecordGroupListener() {
            @Override
            public void onMessageItemAdded(ChatMessageItem msg) {
                ChatListAdapter ca = (ChatListAdapter) chatList.getAdapter();
                if (ca != null) {
                    ca.updateChats(true);
                }
            }

            @Override
            public void onMessageItemDeleted(String uuid) {
                ChatListAdapter ca = (ChatListAdapter) chatList.getAdapter();
                if (ca != null) {
                    ca.updateChats(true);
                }
            }

            @Override
            public void onMessageItemUpdated(ChatMessageItem msg) {
                ChatListAdapter ca = (ChatListAdapter) chatList.getAdapter();
                if (ca != null) {
                    ca.updateChats(true);
                }
            }

            @Override
            public void onMessageItemRemoved(ChatMessageItem msg) {
                ChatListAdapter ca = (ChatListAdapter) chatList.getAdapter();
                if (ca != null) {
                    ca.updateChats(true);
                }
            }
        };

        roomListener = new CallRecordListener() {
            @Override
            public void onChatAdded(Conversation room) {
            }

            @Override
            public void onChatMessageReceived(Conversation room) {
            }

            @Override
            public void onChatRemoved(Conversation room) {
                // Each confirmed removal counts down, and when the last one of a batch arrives the
                // wait screen goes away and the current filter is reapplied. For example, after
                // three submitted deletions the third call reaches zero. A removal outside any
                // batch drives the count to -1, which is clamped back to zero.
                pendingCount--;
                if (pendingCount <= 0) {
                    pendingCount = 0;
                    waitScreen.setVisibility(View.GONE);
                    applyFilter();
                }
            }

            @Override
            public void onChatsReloaded() {
                ChatListAdapter ca = (ChatListAdapter) chatList.getAdapter();
                if (ca != null) {
                    ca.updateChats(true);
                }
            }

            @Override
            public void onChatUpdated(Conversation room) {
                // Only rooms of the current default account trigger a redraw.
                final AccountEntity account = EqallManager.getInstance(getContext()).getDefaultAccount();
                if (room.getAccount().equals(account)) {
                    refreshRoomView(room);
                }
            }

            @Override
            public void onChatFetched(Conversation room) {
                // Cancelling the previous open task means only the most recently fetched room gets
                // opened if fetches overlap.
                if (openRoomTask != null) {
                    openRoomTask.cancel(true);
                }
                openRoomTask = new ChatOpenTask(room, (ChatActivity)getActivity());
                openRoomTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };

        return view;
    }

    /**
     * Rooms keep their ChatViewHolder as user data. If that holder sits at position 0, only that
     * row is redrawn; a holder elsewhere, or no holder at all, re-runs the filter over the list.
     */
    private void refreshRoomView(Conversation room) {
        ChatViewHolder holder = (ChatViewHolder) room.getUserData();
        if (holder != null) {
            if (holder.getAdapterPosition() == 0) {
                adapter.notifyItemChanged(0);
            } else {
                applyFilter();
            }
        } else {
            applyFilter();
        }
    }

    /**
     * Re-runs the filter with the field's trimmed text, so refreshed data keeps the user's filter.
     */
    private void applyFilter() {
        adapter.getFilter().filter(newAddress.getText().toString().trim());
    }

    /**
     * Same choice as refreshRoomView, made after a click has opened the room and marked its
     * messages read.
     */
    private void refreshAfterSelect(Conversation room) {
        ChatViewHolder holder = (ChatViewHolder) room.getUserData();
        if (holder != null) {
            if (holder.getAdapterPosition() == 0) {
                adapter.notifyItemChanged(0);
            } else {
                applyFilter();
            }
        } else {
            applyFilter();
        }
    }

    @Override
    public void onItemClick(int position) {
        // In edition mode a tap toggles selection. Otherwise the room is marked read, opened in
        // ChatActivity by account id and remote contact label, and its row refreshed. A null item
        // is ignored.
        if (adapter.isEditionEnabled()) {
            adapter.toggleSelection(position);
        } else {
            Conversation chatRoom = (Conversation) adapter.getItem(position);
            if (chatRoom != null) {
                chatRoom.markAllRead();
                ((ChatActivity) getActivity()).openChatRoom(chatRoom.getAccount().accountId, chatRoom.getRemoteContact().getLabel());
                refreshAfterSelect(chatRoom);
            }
        }
    }

    @Override
    public boolean onItemLongClick(int position) {
        // A long press enters edition mode only on the first selection, then toggles the pressed
        // row.
        if (!adapter.isEditionEnabled()) {
            selectionHelper.enterEditionMode();
        }
        adapter.toggleSelection(position);
        return true;
    }
    @Override
    public void onPause() {
        // Unregisters exactly what onResume registers, so chat updates stop reaching this
        // fragment's views while it is paused.
        ChatManager.getInstance().removeMessageListener(messageListener);
        ChatManager.getInstance().removeChatListener(roomListener);
        ContactManager.getInstance().removeContactsView(this);
        try {
            EqallManager.getInstance(getContext());
        } catch (RuntimeException e) {
        }
        newAddress.clearFocus();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading first means the empty-history text below is computed from fresh data; clearing
        // the field then resets any filter left from before.
        adapter.updateChats(true);
        ContactManager.getInstance().addContactsView(this);
        ChatManager.getInstance().addMessageListener(messageListener);
        ChatManager.getInstance().addChatListener(roomListener);
        newAddress.setText("");
        noHistoryText.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void reset() {
    }

    @Override
    public void refresh() {
    }

    @Override
    public void setContacts(List<PersonalContact> contacts) {
    }

    @Override
    public void setGroup(ContactsPlaceholder group) {
    }

    @Override
    public void setListener(AndroidContactsSyncTask.SyncResult contactSyncResult) {
    }

    @Override
    public void hide() {
        ChatListAdapter a = (ChatListAdapter) chatList.getAdapter();
        if (a != null) {
            a.updateChats(true);
        }
    }

    // Listeners
    @Override
    public void onDataChanged() {
        // The empty-history text follows the adapter's item count whenever the data changes.
        noHistoryText.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDeleteSelected(Object[] items) {
        Core core = EqallManager.getCore(getContext());
        // The count restarts for each batch and rises only for deletions actually submitted: with
        // no core nothing is submitted, and a deleteChat that throws takes its increment back. For
        // example, three selected rooms with one failure leave pendingCount at 2, so the wait
        // screen waits for two onChatRemoved calls.
        pendingCount = 0;
        for(Object o : items) {
            if (core != null) {
                pendingCount++;
                try {
                    ChatManager.getInstance().deleteChat((Conversation) o, true);
                } catch (Exception e) {
                    pendingCount--;
                    Log.e("[ChatRoomsFragment] ", e);
                    e.printStackTrace();
                }
            }
        }
        // The wait screen appears only if at least one deletion was submitted. onChatRemoved
        // hides it again.
        if (pendingCount > 0) {
            waitScreen.setVisibility(View.VISIBLE);
        }

        // The missed-chats badge is refreshed as soon as deletions are submitted, before their
        // confirmations arrive.
        MainActivity activity = (ChatActivity)(this.getActivity());
        if (activity != null) {
            activity.updateMissedChatsBadge();
        }
    }
}
