package com.drabenia.eqall.chat;

import android.os.AsyncTask;

import com.drabenia.eqall.chat2.ChatMessageItem;
import com.drabenia.eqall.chat2.Conversation;

import java.lang.ref.WeakReference;

/**
 * Deletes the message on a worker thread via deleteMessage, then reports the returned uuid and
 * refreshes its conversation on the main thread.
 */
public class ChatTextLoadTask extends AsyncTask<Void, Void, String> {
    /**
     * Weak references keep this pending task from holding the manager or message alive; each is
     * re-read before use.
     */
    private WeakReference<ChatManager> controller;
    private WeakReference<ChatMessageItem> item;
    private WeakReference<Conversation> conversation;

    public ChatTextLoadTask(ChatManager controller, ChatMessageItem item) {
        this.controller = new WeakReference<>(controller);
        this.item = new WeakReference<>(item);
        // Conversation is captured now so onPostExecute can still notify it if the message item is
        // collected.
        this.conversation = new WeakReference<>(item.getConversation());
    }

    @Override
    protected String doInBackground(Void... voids) {

        ChatManager controller = this.controller.get();
        ChatMessageItem item = this.item.get();

        if (controller != null) {
            return controller.deleteMessage(item);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String uuid) {
        ChatManager controller = this.controller.get();

        // Nothing is notified once the manager or conversation is collected; uuid may be null
        // here.
        if (controller != null && this.conversation.get() != null) {
            controller.notifyMessageDeleted(uuid);
            Conversation conversation = this.conversation.get();

            controller.notifyChatUpdated(conversation);
            controller.notifyChatAdded(conversation);
        }
    }
}
