/*
 * Binds one conversation to a list row and forwards taps on the whole row to a ClickListener. The
 * constructor looks up the row's views once and makes the holder both the click and long-click
 * handler of the item view. bind refills those views from a Conversation each time the adapter
 * reuses the holder for another position.
 */
package ui.common.holder;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drabenia.eqall.R;
import com.drabenia.eqall.chat2.ChatMessageItem;
import com.drabenia.eqall.chat2.Conversation;

/**
 * A row of the conversation list: avatar, name, last message, unread count and the selection box.
 */
public class ChatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    public final CheckBox selectionBox;
    public final TextView unreadBadge;
    public final RelativeLayout avatarLayout;
    public final TextView nameText;
    public final TextView lastMessageText;

    private final ClickListener listener;

    /**
     * Receives row clicks with the row's adapter position.
     */
    public interface ClickListener {
        void onItemClick(int position);

        boolean onItemLongClick(int position);
    }

    public ChatViewHolder(Context context, View itemView, ClickListener listener) {
        super(itemView);
        selectionBox = itemView.findViewById(R.id.delete_chatroom);
        unreadBadge = itemView.findViewById(R.id.unread_messages);
        avatarLayout = itemView.findViewById(R.id.avatar_layout);
        nameText = itemView.findViewById(R.id.sip_address);
        lastMessageText = itemView.findViewById(R.id.last_message);

        this.listener = listener;
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    /**
     * The conversation keeps this holder as its user data, so a later update can find its row.
     */
    public void bind(Conversation conversation) {
        conversation.setUserData(this);
        nameText.setText(conversation.getRemoteContact().getDisplayName());
        ChatMessageItem lastMessage = conversation.getLastMessage();
        // With no last message the text is cleared, so a reused row never keeps the previous
        // conversation's message.
        lastMessageText.setText(lastMessage != null ? lastMessage.getText() : "");
        // The count is shown as it is, including "0".
        unreadBadge.setText(String.valueOf(conversation.getUnreadCount()));
    }

    @Override
    public void onClick(View view) {
        // The position is read at tap time, so it follows inserts and removals made since bind. It
        // is RecyclerView.NO_POSITION (-1) if the row is no longer in the adapter.
        listener.onItemClick(getAdapterPosition());
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning true marks the long press as handled, so Android performs no click after it.
        return listener.onItemLongClick(getAdapterPosition());
    }
}
