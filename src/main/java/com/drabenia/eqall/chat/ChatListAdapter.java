/*
 * Shows a filterable, selectable list of conversations in a RecyclerView. visibleChats drives
 * binding and item counts, while allChats is the source the filter searches. updateChats pulls the
 * default account's conversations from ChatManager and then either diffs them against the visible
 * list or redraws everything. The filter replaces visibleChats with the matching entries and then
 * tells the DataChangeListener. Edit mode and selection come from SelectableAdapter, and binding
 * reads them to show check boxes in place of unread badges.
 */
package com.drabenia.eqall.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import com.drabenia.eqall.chat2.Conversation;

import java.util.ArrayList;
import java.util.List;

import ui.common.holder.ChatViewHolder;
import common.ui.util.SelectableAdapter;
import common.ui.util.SnackBarHelper;

public class ChatListAdapter extends SelectableAdapter<ChatViewHolder> implements Filterable{
    /**
     * Source list the filter searches; updateChats replaces it, filtering never does.
     */
    private List<Conversation> allChats;
    /**
     * What is bound and counted; it is either the same list object as allChats or a filtered copy.
     */
    private List<Conversation> visibleChats;

    private ChatFilter filter;

    private final Context context;

    private final ChatViewHolder.ClickListener clickListener;
    private final DataChangeListener refreshListener ;

    private final int layoutResId;

    /**
     * Both lists start as the same passed list object, so nothing is filtered until the filter
     * first runs. viewRes is the layout inflated for every row.
     */
    public ChatListAdapter(Context context, int viewRes, List<Conversation> conversations, ChatViewHolder.ClickListener clickListener, DataChangeListener refresher, SnackBarHelper snackBarHelper) {
        super(snackBarHelper);
        filter = new ChatFilter();
        this.clickListener = clickListener;

        allChats = conversations;
        visibleChats = conversations;
        refreshListener = refresher;

        this.context = context;
        this.layoutResId = viewRes;
    }

    @Override
    public void onBindViewHolder(@NonNull final ChatViewHolder holder, int position) {
        Conversation item = visibleChats.get(position);

        // In edit mode the check box shows and the badge is hidden; otherwise the badge shows only
        // for a positive unread count, e.g. 3 shows it and 0 hides it.
        holder.selectionBox.setVisibility(isEditionEnabled() ? View.VISIBLE : View.INVISIBLE);
        holder.unreadBadge.setVisibility(isEditionEnabled() ? View.INVISIBLE : (item.getUnreadCount() <= 0)? View.INVISIBLE : View.VISIBLE);
        // The check state is keyed by adapter position, so it follows the visible, possibly
        // filtered, order.
        holder.selectionBox.setChecked(isSelected(position));

        item.showAvatar(holder.avatarLayout);
        holder.bind(item);


    }

    @NonNull
    @Override
    public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new ChatViewHolder(context, v, clickListener);

    }

    /**
     * Outside an update, DiffUtil dispatches changes against the current visible list before that
     * list is replaced. During an update the whole set is redrawn. visibleChats, and allChats that
     * the filter reads, then refer to the manager's list of the default account, not a copy.
     */
    public void updateChats(boolean updateInProgress){
        List<Conversation> chats = ChatManager.getInstance().getCurrentChats();
        allChats = chats;
        if(!updateInProgress) {
            // The old list is the currently visible one, possibly filtered; the new one is the
            // full unfiltered list.
            final ChatDiffCallback diffCallback = new ChatDiffCallback(chats, visibleChats);
            final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);
            diffResult.dispatchUpdatesTo(this);

            visibleChats = chats;
        }else{
            visibleChats = chats;
            notifyDataSetChanged();

        }
    }


    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id does not stay with a conversation when the list changes.
        return position;
    }

    @Override
    public int getItemCount() {
        return visibleChats.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end give null instead of throwing.
        if (position < visibleChats.size()) return visibleChats.get(position);
        else return null;
    }


    /**
     * Keeps chats whose label contains the query, ignoring case.
     */
    private class ChatFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence query) {
            // Matching is a lowercase substring test, so an empty query keeps every chat.
            String keyword = query.toString().toLowerCase();

            FilterResults filterResults = new FilterResults();
            // performFiltering runs on a worker thread, so allChats is read once into a local and
            // the whole pass uses that one list even if updateChats swaps the field.
            List<Conversation> chats = allChats;
            List<Conversation> filteredChats = new ArrayList<>(chats.size());

            for(int i = 0, l = chats.size(); i < l; i++) {
                Conversation chat = chats.get(i);
                if(chat.getRemoteContact().getLabel().toLowerCase().contains(keyword)) {
                    filteredChats.add(chat);
                }
            }

            filterResults.values = filteredChats;
            filterResults.count = filteredChats.size();

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if(results.values != null) {
                // performFiltering always fills values, so this replaces the visible list with the
                // matches and redraws every row.
                visibleChats = (ArrayList<Conversation>) results.values;
                notifyDataSetChanged();
            }

            // Called whether or not values were set.
            refreshListener.onDataChanged();
        }

    }
    /**
     * The constructor takes the new list first and the old list second.
     */
    class ChatDiffCallback extends DiffUtil.Callback{
        List<Conversation> oldList ;
        List<Conversation> newList ;
        public ChatDiffCallback(List<Conversation> newList,List<Conversation> oldList){
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            Conversation oldChat = oldList.get(oldItemPosition);
            Conversation newChat = newList.get(newItemPosition);

            // A missing last message counts as empty text.
            String oldMsg = (oldChat.getLastMessage()!=null) ? oldChat.getLastMessage().getText():"";
            String newMsg = (newChat.getLastMessage()!=null) ? newChat.getLastMessage().getText():"";

            // Contents match only when both unread count and last message text are equal, e.g. the
            // same conversation going from 2 to 3 unread is reported as changed.
            return (oldChat.getUnreadCount() == newChat.getUnreadCount())&&(oldMsg.equals(newMsg));

        }

        @Override
        public boolean areItemsTheSame(final int oldItemPosition, final int newItemPosition) {
            final Conversation oldChat = oldList.get(oldItemPosition);
            final Conversation newChat = newList.get(newItemPosition);
            // Items are the same only when they are the very same object.
            return oldChat == newChat;
        }

    }

}
