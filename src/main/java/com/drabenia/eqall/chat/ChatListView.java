package com.drabenia.eqall.chat;

import com.drabenia.eqall.contact.PersonalContact;
import com.drabenia.eqall.chat2.ChatMessageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Callbacks for a message list view: insertion, updates, bulk loads at either end, deletions
 * and clearing.
 */
public interface ChatListView {
    void onMessageInserted(ChatMessageItem chatMessageItem);
    void onMessageUpdated(ChatMessageItem updated);
    void onContactsLoaded(ArrayList<PersonalContact> contacts);
    void onMessagesAppended(List<ChatMessageItem> messages);
    void onMessagesPrepended(List<ChatMessageItem> messages);
    void onMessageDeleted(String uuid);
    Object getItem(int position);
    void onMessagesLoaded(List<ChatMessageItem> messages);
    void clear();

}
