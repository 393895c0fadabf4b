/*
 * Marks every message of one conversation as read off the main thread, then tells the chat manager
 * that the conversation changed. The manager and the conversation are both held weakly. If either
 * is collected first, no update is sent.
 */
package com.drabenia.eqall.chat;

import android.os.AsyncTask;

import com.drabenia.eqall.chat2.Conversation;

import java.lang.ref.WeakReference;

public class ChatRoomRefreshTask extends AsyncTask<Void, Void, Conversation> {

    private WeakReference<ChatManager> managerRef;
    private WeakReference<Conversation> chatRef;

    public ChatRoomRefreshTask(ChatManager manager, Conversation chat) {
        this.managerRef = new WeakReference<>(manager);
        chatRef = new WeakReference<>(chat);
    }

    @Override
    protected Conversation doInBackground(Void... params) {
        if (isCancelled()) {
            return null;
        }

        Conversation chat = chatRef.get();
        if (chat != null) {
            // Reading is marked on the background thread, so the notification in onPostExecute
            // always comes after the change.
            chat.markAllRead();
        }
        return chat;
    }

    @Override
    protected void onPostExecute(Conversation result) {
        ChatManager manager = managerRef.get();
        if (manager == null || chatRef.get() == null)
            return;

        manager.notifyChatUpdated(chatRef.get());
    }
}
